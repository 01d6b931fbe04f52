package bratenia.ccma.core.model;

/**
 * The parameters of a reference peak's line-shape model ({@link PhaseModel}): its position, and a default that has
 * no value of its own.
 */
public enum PhaseParameter
{
    PHASE, DEFAULT
}
