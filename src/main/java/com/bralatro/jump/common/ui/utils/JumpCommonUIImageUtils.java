package com.bralatro.jump.common.ui.utils;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.DecorationOverlayIcon;
import org.eclipse.jface.viewers.IDecoration;
import org.eclipse.swt.graphics.Image;

/**
 * Images from paths in the bundle of a class. Images are shared through JFace's resource manager,
 * so an image is made once per path or overlay combination.
 */
public class JumpCommonUIImageUtils {

	public static ImageDescriptor getImageDescriptor(Class<?> owner, String path) {
		return ImageDescriptor.createFromFile(owner, path);
	}

	public static Image getImage(Class<?> owner, String path) {
		return JFaceResources.getResources().createImage(getImageDescriptor(owner, path));
	}

	public static Image addBottomRightOverlay(Image image, String overlayPath, Class<?> owner) {
		return JFaceResources.getResources().createImage(
				new DecorationOverlayIcon(image, getImageDescriptor(owner, overlayPath), IDecoration.BOTTOM_RIGHT));
	}
}
