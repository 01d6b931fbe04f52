package bratenia.ccma.common.model.profile;

/**
 * A compound as a list shows it: its name and id.
 */
public interface Profile
{
    String getName();

    Integer getId();
}
