package ua.quarara.common;

import android.content.Context;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class IBSPopupMenu extends PopupMenu {

	public IBSPopupMenu(Context context, View anchor) {
		super(context, anchor);
	}

	/** Sets {@link PopupMenu}'s force show icon property to showIcons for this PopupMenu.*/
	public void setForceShowIcons(boolean showIcons) {
		try { 
			// Reaches PopupMenu's private helper through reflection. Any missing field or method
			// is rethrown as RuntimeException.
			Field mPopup = PopupMenu.class.getDeclaredField("mPopup");
			mPopup.setAccessible(true);
			Object menuPopupHelper = mPopup.get(this);
			Class<?> classPopupHelper = Class.forName(menuPopupHelper.getClass().getName());
			Method setForceIcons = classPopupHelper.getMethod("setForceShowIcon", new Class[]{boolean.class});
			setForceIcons.invoke(menuPopupHelper, new Object[]{showIcons});
		} catch (Exception e) {
			 throw new RuntimeException(new StringBuilder(getClass().getSimpleName())
				.append(".setForceShowIcons: error calling inherited private member \"setForceIcons()\" through reflection."
						).toString(), e);
		}
	}
	
	/**
	 * Sets the private {@link ContextMenu.ContextMenuInfo ContextMenuInfo} field
	 * of a {@code com.android.internal.view.menu.MenuItemImpl} instance by means of reflection.
	 * @param item A menu item to set contextMenuInfo in
	 * @param info ContextMenuInfo object to set
	 */
	public static void setMenuItemContextInfo(MenuItem item, ContextMenu.ContextMenuInfo info) {
		String className = item.getClass().getName();
		// The class name must match exactly, so subclasses of MenuItemImpl are rejected too.
		if (!className.equals("com.android.internal.view.menu.MenuItemImpl"))
			throw new RuntimeException("IBSPopupMenu.setMenuItemContextInfo: menu item passed must be of \"com.android.internal.view.menu.MenuItemImpl\" class.");
		try {
			Class<?> itemClass = Class.forName(className);
			Field mMenuInfo = itemClass.getDeclaredField("mMenuInfo");
			mMenuInfo.setAccessible(true);
			// mMenuInfo is set directly, so getMenuInfo() on this item returns info.
			mMenuInfo.set(item, info);
		} catch (Exception e) {
			 throw new RuntimeException("IBSPopupMenu.setMenuItemContextInfo: error setting inherited private member \"mMenuInfo\" through reflection.", e);
		}
	}
}
