package bratenia.ccma.core.fit.curve.model;

/**
 * The points of a spectrum as a curve, linear between points and zero outside.
 */
public class DataSignal implements Curve
{
    private double[] data;

    public DataSignal(double[] data)
    {
        this.data = data;
    }

    @Override
    public double evaluate(double x)
    {
        if (data == null || x < 0 || x > data.length - 1)
            return 0;
        int i = (int) Math.floor(x);
        return i == data.length - 1 ? data[i] : data[i] + (data[i + 1] - data[i]) * (x - i);
    }

    /** Sets the points the curve runs through; null gives a curve that is zero everywhere. */
    public void setSource(double[] data)
    {
        this.data = data;
    }
}
