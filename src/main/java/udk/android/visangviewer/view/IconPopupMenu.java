/*
 * Creates PopupMenu instances that show item icons. It reaches the menu's internal popup helper
 * through reflection and switches its icon display on.
 */
package udk.android.visangviewer.view;

import android.content.Context;
import android.view.View;
import android.widget.PopupMenu;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class IconPopupMenu {

    /**
     * 아이콘을 표시할수 있는 PopupMenu 생성
     * */
	public static PopupMenu build (Context context, View anchorView) {
		PopupMenu popupMenu = new PopupMenu(context, anchorView);

        setForceShowIcon(popupMenu);

        return popupMenu;
	}

	public static void setForceShowIcon (PopupMenu popupMenu) {
		try {
            Class popupMenuClass = popupMenu.getClass();
            Field[] popupMenuFields = popupMenuClass.getDeclaredFields();

            for (Field field : popupMenuFields) {
                // Matches the private field by name, takes the helper object from it and calls the
                // helper's public setForceShowIcon(true); the loop stops after the first match.
                if ("mPopup".equals(field.getName())) {
                    // mPopup 은 MenuPopupHelper 형식입니다. 필드를 강제로 열어줍니다.
                    field.setAccessible(true);
                    Object popupHelper = field.get(popupMenu);  // 해당 팝업 헬퍼를 가져와서 popupHelper에 저장합니다.

                    Class popupHelperClass = Class.forName(popupHelper.getClass().getName());
                    Method method = popupHelperClass.getMethod("setForceShowIcon", boolean.class);

                    // 해당 메소드를 호출합니다.
                    method.invoke(popupHelper, true);
                    break;
                }
            }

		} catch (Throwable e) {
			// Any reflection failure is printed and swallowed, so the menu still works, only
			// without icons.
			e.printStackTrace();
		}
	}
}
