package bratenia.ccma.processor.contextmenu;

import bratenia.ccma.core.display.plot.line.LineLayer;
import bratenia.ccma.processor.ProcessorContext;
import bratenia.ccma.processor.state.keys.LineType;

/**
 * A line layer configured for spectral line ids.
 */
public final class SpecLineIdMenu extends LineLayer {

    /**
     * Creates a new SpecLineIdMenu.
     *
     * @param processor The processor.
     */
    public SpecLineIdMenu(ProcessorContext processor) {
        super(processor);
        // The line type is set after the LineLayer constructor has run.
        setLineType(LineType.SPEC_LINE_ID);
    }

}//end class SpecLineIdMenu
