package bratenia.ccma.application.samples.params;

import java.util.Map;

/**
 * What a sample is: the resource holding its data ("resource") and a tool's extra parameter ("extra").
 */
public final class SampleParams
{
    private final Map<?,?> parameters;

    public SampleParams(Map<?,?> parameters)
    {
        this.parameters = Map.copyOf(parameters);
    }

    public String getResource()
    {
        return (String) parameters.get("resource");
    }
}
