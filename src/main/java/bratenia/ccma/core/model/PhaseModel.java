package bratenia.ccma.core.model;

import bratenia.ccma.core.units.Concentration;
import bratenia.utils.expression.Expression;
import bratenia.utils.expression.ExpressionException;

import java.util.Map;

/**
 * The line-shape model of a chemical-shift reference peak: its position (ppm), whether it is held fixed, and the
 * formulas of its size and width factors. The formulas may use the variables {@code phase} (the parameter's value),
 * {@code max} (the axis end), {@code conc} (the concentration, 1 when unknown), {@code pphz} and {@code ppsw}.
 */
public final class PhaseModel
{
    private final double position;
    private final boolean fixed;
    private final Expression size;
    private final Expression width;

    public PhaseModel(double position, boolean fixed, Expression size, Expression width)
    {
        this.position = position;
        this.fixed = fixed;
        this.size = size;
        this.width = width;
    }

    /** The value of a parameter: the position for {@link PhaseParameter#PHASE}, 0 otherwise. */
    public double get(PhaseParameter parameter)
    {
        return parameter == PhaseParameter.PHASE ? position : 0;
    }

    public boolean isFixed()
    {
        return fixed;
    }

    public Expression getSizeExpression()
    {
        return size;
    }

    public Expression getWidthExpression()
    {
        return width;
    }

    public double sizeFactor(PhaseParameter parameter, double axisMaximum, Concentration c, double pphz, double ppsw)
    {
        return factor(size, parameter, axisMaximum, c, pphz, ppsw);
    }

    /** The size factor with {@code pphz} and {@code ppsw} at 1. */
    public double baseSizeFactor(PhaseParameter parameter, double axisMaximum, Concentration c)
    {
        return factor(size, parameter, axisMaximum, c, 1, 1);
    }

    public double widthFactor(PhaseParameter parameter, double axisMaximum, double pphz, double ppsw)
    {
        return factor(width, parameter, axisMaximum, Concentration.NONE, pphz, ppsw);
    }

    /** The width factor with {@code pphz} and {@code ppsw} at 1. */
    public double baseWidthFactor(PhaseParameter parameter, double axisMaximum)
    {
        return factor(width, parameter, axisMaximum, Concentration.NONE, 1, 1);
    }

    /** The formula's value, NaN where it uses another variable. */
    private double factor(Expression e, PhaseParameter parameter, double axisMaximum, Concentration c, double pphz, double ppsw)
    {
        try {
            return e.evaluate(Map.of("phase", get(parameter), "max", axisMaximum, "conc", c.isUnset() ? 1.0 : c.value(), "pphz", pphz, "ppsw", ppsw));
        }
        catch (ExpressionException x) {
            return Double.NaN;
        }
    }
}
