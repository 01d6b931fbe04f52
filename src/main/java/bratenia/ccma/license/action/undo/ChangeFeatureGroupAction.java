/*
 * Undoable command that applies a feature group as a pair: its name becomes the edition string and
 * its features become the license features. Both the requested state and the replaced state are
 * held as FeatureGroupSnapshot values, so the inverse simply applies the snapshot taken from the
 * info before the change.
 */
package bratenia.ccma.license.action.undo;

import bratenia.ccma.core.model.license.LicenseFeature;
import bratenia.ccma.license.LicenseConfig;
import bratenia.ccma.license.LicenseFeatureGroup;
import bratenia.ccma.license.Messages;
import bratenia.ccma.e.license.LicenseInfo;
import bratenia.utils.command.Command;

import java.util.EnumSet;

/**
 * Applies a feature group (and its name) to a license
 */
public final class ChangeFeatureGroupAction extends ChangeLicenseAction {
  public ChangeFeatureGroupAction(LicenseConfig context, LicenseFeatureGroup group) {
    this(context, new FeatureGroupSnapshot(group), false);
  }
  
  private ChangeFeatureGroupAction(LicenseConfig context, FeatureGroupSnapshot snapshot, boolean undo) {
    super(context, snapshot, "applying feature group", undo);
    setUndoMenuName(Messages.applyFeatureGroupUndoMenuName$);
    setRedoMenuName(Messages.applyFeatureGroupRedoMenuName$);
  }
  
  /**
   * The current name and features are captured before any change. If they already equal the
   * requested pair, the command is a no-op; otherwise both fields are written, name first.
   */
  protected FeatureGroupSnapshot applyFeatureGroup(LicenseInfo info, FeatureGroupSnapshot snapshot) {
    final FeatureGroupSnapshot current = new FeatureGroupSnapshot(info);
    if (!current.equals(snapshot)) {
      info.setEditionString(snapshot.name);
      info.setLicenseFeatures(snapshot.features);
    }
    else {
      setNoOp(true);
    }
    return current;
  }

  @Override
  public Command inverse() {
    return new ChangeFeatureGroupAction(context, (FeatureGroupSnapshot)result, !isUndo());
  }

  @Override
  protected Object apply(LicenseInfo info, Object value) {
    return applyFeatureGroup(info, (FeatureGroupSnapshot)value);
  }

  /**
   * Name and feature-set pair. The constructor clones the set and getFeatures returns another
   * clone, so later changes to a caller's set cannot alter a stored snapshot. A null name or null
   * features are rejected with IllegalArgumentException.
   */
  static class FeatureGroupSnapshot {
    private final String name;
    private final EnumSet<LicenseFeature> features;
    
    FeatureGroupSnapshot(String name, EnumSet<LicenseFeature> features) {
      if (name == null || features == null) {
        throw new IllegalArgumentException();
      }
      this.name = name;
      this.features = features.clone();
    }
    
    FeatureGroupSnapshot(LicenseFeatureGroup group) {
      this(group.getName(), group.getFeatures());
    }
    
    FeatureGroupSnapshot(LicenseInfo info) {
      this(info.getEditionString(), info.getLicenseFeatures());
    }
    
    String getName() {
      return name;
    }
    
    EnumSet<LicenseFeature> getFeatures() {
      return features.clone();
    }
    
    /**
     * Equality requires both the same name and the same feature members. hashCode combines the
     * same two fields, so equal snapshots hash alike.
     */
    @Override
    public boolean equals(Object o) {
      boolean equal = false;
      if (o instanceof FeatureGroupSnapshot) {
        final FeatureGroupSnapshot other = (FeatureGroupSnapshot)o;
        equal = name.equals(other.name) && features.equals(other.features);
      }
      return equal;
    }

    @Override
    public int hashCode() {
      return name.hashCode() * 3 + features.hashCode();
    }
    
  }
}
