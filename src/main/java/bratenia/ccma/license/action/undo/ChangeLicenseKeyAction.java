package bratenia.ccma.license.action.undo;

import bratenia.ccma.core.model.license.LicenseEdition;
import bratenia.ccma.core.model.license.LicenseFeature;
import bratenia.ccma.license.LicenseConfig;
import bratenia.ccma.license.LicenseFeatureGroup;
import bratenia.ccma.license.Messages;
import bratenia.ccma.license.action.undo.ChangeFeatureGroupAction.FeatureGroupSnapshot;
import bratenia.ccma.e.license.LicenseInfo;
import bratenia.utils.command.Command;

import java.util.EnumSet;

/**
 * Changes the version associated with a software license
 */
public final class ChangeLicenseKeyAction extends ChangeLicenseAction {
  /**
   * Null on the first run. After any run it holds the name and features that the inverse command
   * must restore.
   */
  private FeatureGroupSnapshot previousSnapshot = null;
  
  public ChangeLicenseKeyAction(LicenseConfig context, LicenseEdition edition) {
    this(context, edition, null, false);
  }
  
  private ChangeLicenseKeyAction(LicenseConfig context, LicenseEdition edition, FeatureGroupSnapshot snapshot, boolean undo) {
    super(context, edition, "changing license key", undo);
    setUndoMenuName(Messages.changeLicenseVersionUndoMenuName$);
    setRedoMenuName(Messages.changeLicenseVersionRedoMenuName$);
    this.previousSnapshot = snapshot;
  }
  
  protected LicenseEdition applyLicenseKey(LicenseInfo info, LicenseEdition edition) {
    final LicenseEdition previous = info.getLicenseKey();
    // Editions are compared by identity.
    if (edition != previous) {
      info.setLicenseKey(edition);
      // The first run derives a name and features for the new key and remembers the old ones.
      // Later runs swap the stored snapshot with the current state, so repeated undo and redo
      // alternate exactly.
      if (previousSnapshot == null) {
        final FeatureGroupSnapshot snapshot = computeSnapshot(previous, edition, info.getEditionString(), info.getLicenseFeatures());
        // Taken before the features and name are overwritten, so it captures the state to restore.
        previousSnapshot = new FeatureGroupSnapshot(info);
        info.setLicenseFeatures(snapshot.getFeatures());
        info.setEditionString(snapshot.getName());
      }
      else {
        // Undo: restore the features and name we had before
        final FeatureGroupSnapshot current = new FeatureGroupSnapshot(info);
        info.setLicenseFeatures(previousSnapshot.getFeatures());
        info.setEditionString(previousSnapshot.getName());
        previousSnapshot = current;
      }
    }
    else {
      setNoOp(true);
    }
    return previous;
  }

  /**
   * If the current name and features exactly match a group of the previous key, it picks a group
   * of the new key: an exact match first, then one with the same name, then the first group.
   * Otherwise it keeps the name and drops the features the new key does not support.
   */
  private FeatureGroupSnapshot computeSnapshot(LicenseEdition previous, LicenseEdition edition, String editionString, EnumSet<LicenseFeature> features) {
    // First test whether the current name/features match one of the feature
    // groups of the previous license key
    LicenseFeatureGroup match = null;
    for (LicenseFeatureGroup group : LicenseFeatureGroup.forEdition(previous)) {
      if (group.getName().equals(editionString) && group.getFeatures().equals(features)) {
        // No break here, so the last matching group wins.
        match = group;
      }
    }
    if (match == null) {
      // Custom name/features: keep the name and drop the features that the
      // new license key doesn't support
      features.retainAll(LicenseFeature.featuresFor(edition));
      return new FeatureGroupSnapshot(editionString, features);
    }
    
    // Try to find a match for the new license key (by name and features)
    match = null;
    LicenseFeatureGroup fallback = null;
    for (LicenseFeatureGroup group : LicenseFeatureGroup.forEdition(edition)) {
      final boolean isMatch = group.getName().equals(editionString) && group.getFeatures().equals(features);
      if (isMatch) {
        match = group;
        break;
      }
      if (group.getName().equals(editionString)) {
        fallback = group;
      }
    }
    
    // If we didn't find an exact match, use one with a matching name, or
    // else the first group of the new license key
    if (match == null) {
      if (fallback != null) {
        match = fallback;
      }
      else {
        // Requires the new edition to have at least one group. Otherwise next() throws
        // NoSuchElementException.
        match = LicenseFeatureGroup.forEdition(edition).iterator().next();
      }
    }
    
    return new FeatureGroupSnapshot(match);
  }

  @Override
  public Command inverse() {
    // Passing the stored snapshot makes the inverse restore the previous features instead of
    // recomputing them.
    return new ChangeLicenseKeyAction(context, (LicenseEdition)result, previousSnapshot, !isUndo());
  }

  @Override
  protected Object apply(LicenseInfo info, Object value) {
    // The value is the target edition. The returned previous edition becomes the inverse's target.
    return applyLicenseKey(info, (LicenseEdition)value);
  }
    
}
