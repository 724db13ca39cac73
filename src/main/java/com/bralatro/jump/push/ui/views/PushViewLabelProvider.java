package com.bralatro.jump.push.ui.views;

import com.bralatro.jump.common.ui.utils.JumpCommonUIImageUtils;
import com.bralatro.jump.push.ui.IPushUIPluginConstants;
import com.bralatro.jump.push.ui.JumpPushUIPlugin;
import com.bralatro.jump.repository.core.search.model.JumpRepositoryAbstractSearchResult;
import com.bralatro.jump.repository.core.search.model.JumpRepositoryAbstractSearchResult.PushEventType;
import com.bralatro.jump.repository.core.search.model.JumpRepositoryJumpletSearchResult;
import com.bralatro.jump.repository.ui.views.search.JumpRepositorySearchViewLabelProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import org.eclipse.core.runtime.Preferences;
import org.eclipse.core.runtime.Preferences.IPropertyChangeListener;
import org.eclipse.core.runtime.Preferences.PropertyChangeEvent;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.IFontProvider;
import org.eclipse.jface.viewers.TreeNode;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;

/**
 * Label provider for the push view.
 */
public class PushViewLabelProvider extends JumpRepositorySearchViewLabelProvider
    implements IPushUIPluginConstants, IFontProvider, IPropertyChangeListener {

  /**
   * These ids are kept in step with the preference through propertyChange, so the fonts follow
   * addToReadIds and the clear action.
   */
  private Collection<String> _readIds;

  public PushViewLabelProvider() {
    Preferences prefs = JumpPushUIPlugin.getDefault().getPluginPreferences();
    setReadIds(prefs.getString(PREF_READ_SEARCH_RESULT_IDS));
    prefs.addPropertyChangeListener(this);
  }

  private void setReadIds(String ids) {
    if (ids != null && ids.length() > 0) {
      // A fixed-size list split on commas; for example, "a,b" gives [a, b]. It is only read, never
      // modified.
      _readIds = Arrays.asList(ids.split(","));
    } else {
      // A null or empty preference means nothing has been read yet.
      _readIds = new ArrayList<String>();
    }
  }

  public void propertyChange(PropertyChangeEvent event) {
    if (event.getProperty().equals(PREF_READ_SEARCH_RESULT_IDS)) {
      setReadIds((String) event.getNewValue());
    }
  }

  @Override
  public void dispose() {
    JumpPushUIPlugin.getDefault().getPluginPreferences().removePropertyChangeListener(this);
    super.dispose();
  }

  @Override
  public Image getImage(Object element) {
    if (element instanceof TreeNode) {
      TreeNode node = (TreeNode) element;
      if (node.getValue() instanceof JumpRepositoryAbstractSearchResult) {
        JumpRepositoryAbstractSearchResult sr = (JumpRepositoryAbstractSearchResult) node.getValue();
        Image image = getImageForSearchResult(sr);
        // Each push event type wraps the current image, so several types stack their overlays in
        // the bottom-right corner.
        if (sr.isPushNode()) {
          for (PushEventType type : sr.getPushEventTypes()) {
            switch (type) {
              case DELETE:
                image = JumpCommonUIImageUtils.addBottomRightOverlay(image, "/icons-cache/overlay_push_deleted.gif", this.getClass());
                break;
              case CREATE:
                image = JumpCommonUIImageUtils.addBottomRightOverlay(image, "/icons-cache/overlay_push_created.gif", this.getClass());
                break;
              case UPDATE:
                image = JumpCommonUIImageUtils.addBottomRightOverlay(image, "/icons-cache/overlay_push_updated.gif", this.getClass());
                break;
            }
          }
          return image;
        } else {
          return image;
        }
      }
    }
    return super.getImage(element);
  }

  /**
   * Bold marks unread results. Non-result nodes, read results, and jumplets nested under something
   * other than a string node use the default font. Everything else is bold, including unknown
   * element types.
   */
  public Font getFont(Object element) {
    if (element instanceof TreeNode) {
      Object value = ((TreeNode) element).getValue();
      if (!(value instanceof JumpRepositoryAbstractSearchResult)) {
        return JFaceResources.getDefaultFont();
      }
      JumpRepositoryAbstractSearchResult sr = (JumpRepositoryAbstractSearchResult) value;
      if (_readIds.contains(sr.getId())) {
        return JFaceResources.getDefaultFont();
      }
      if (sr instanceof JumpRepositoryJumpletSearchResult) {
        TreeNode parentNode = ((TreeNode) element).getParent();
        // A jumplet with no parent, or with a string parent node, stays bold when unread.
        if (parentNode != null && !(parentNode.getValue() instanceof String)) {
          return JFaceResources.getDefaultFont();
        }
      }
    } else if (element instanceof JumpRepositoryAbstractSearchResult) {
      JumpRepositoryAbstractSearchResult sr = (JumpRepositoryAbstractSearchResult) element;
      if (_readIds.contains(sr.getId())) {
        return JFaceResources.getDefaultFont();
      }
    }
    return JFaceResources.getFontRegistry().getBold(JFaceResources.DEFAULT_FONT);
  }
}
