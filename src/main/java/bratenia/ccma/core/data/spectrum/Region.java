package bratenia.ccma.core.data.spectrum;

/**
 * Something placed at one position on a spectrum's axis.
 */
public interface Region
{
    double getPosition();
}
