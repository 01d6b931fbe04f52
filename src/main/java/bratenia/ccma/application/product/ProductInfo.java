package bratenia.ccma.application.product;

/**
 * Facts about this product build.
 */
public final class ProductInfo
{
    private static final ProductInfo instance = new ProductInfo();

    private ProductInfo()
    {
    }

    public static ProductInfo getInstance()
    {
        return instance;
    }

    /** The most processors a fit may use. */
    public int getMaxCpuCount()
    {
        return Runtime.getRuntime().availableProcessors();
    }
}
