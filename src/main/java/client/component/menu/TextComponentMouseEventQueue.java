/*
 * Works as an event queue: once pushed onto the system queue, it dispatches every AWT event as
 * usual. Then, for a popup-trigger mouse event over an enabled text component without its own
 * popup menu, it builds and shows a fresh cut, copy, paste and select-all menu at the pointer.
 * Each item's enabled state is taken at that moment from the selection, the editability and
 * whether the component has any text.
 */
package client.component.menu;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.JPopupMenu;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.jetbrains.annotations.NotNull;

/**
 * Очередь событий, добавляющая всем текстовым полям контекстное меню
 * "Вырезать / Копировать / Вставить / Выделить всё" по правой кнопке мыши.
 */
public class TextComponentMouseEventQueue extends EventQueue {

    @Override
    protected void dispatchEvent(AWTEvent event) {
        // Normal dispatch runs first, so the click's own effect on the component is done before
        // the menu reads its selection.
        super.dispatchEvent(event);
        if (!(event instanceof MouseEvent)) {
            return;
        }
        MouseEvent me = (MouseEvent) event;
        // Which mouse event is the popup trigger differs by platform, so every mouse event is
        // checked.
        if (!me.isPopupTrigger() || !(me.getSource() instanceof Component)) {
            return;
        }
        // The event is addressed to the window; the text component is the one under the pointer.
        Component component = SwingUtilities.getDeepestComponentAt((Component) me.getSource(), me.getX(), me.getY());
        // A non-empty selected path means a menu is already open, so no second one is shown over
        // it.
        if (!(component instanceof JTextComponent) || MenuSelectionManager.defaultManager().getSelectedPath().length > 0) {
            return;
        }
        JTextComponent text = (JTextComponent) component;
        // A component with its own context menu keeps it.
        if (!text.isEnabled() || text.getComponentPopupMenu() != null) {
            return;
        }
        boolean selected = text.getSelectionStart() != text.getSelectionEnd();
        boolean editable = text.isEditable();

        JPopupMenu menu = new JPopupMenu();
        menu.add(new TextAction("Вырезать", editable && selected) {
            @Override
            public void actionPerformed(ActionEvent e) {
                text.cut();
            }
        });
        menu.add(new TextAction("Копировать", selected) {
            @Override
            public void actionPerformed(ActionEvent e) {
                text.copy();
            }
        });
        menu.add(new TextAction("Вставить", editable) {
            @Override
            public void actionPerformed(ActionEvent e) {
                text.paste();
            }
        });
        menu.addSeparator();
        menu.add(new TextAction("Выделить всё", !text.getText().isEmpty()) {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Focus is requested first so the selection shows on the field that was clicked.
                text.requestFocusInWindow();
                text.selectAll();
            }
        });
        // The event's point is in the source's coordinates; converting it opens the menu at the
        // pointer inside the text component.
        Point point = SwingUtilities.convertPoint((Component) me.getSource(), me.getPoint(), text);
        menu.show(text, point.x, point.y);
    }

    private abstract static class TextAction extends AbstractAction {
        TextAction(@NotNull String name, boolean enabled) {
            super(name);
            setEnabled(enabled);
        }
    }
}
