/*
 * Replaces the button, title, label and tool tip texts of the standard JOptionPane and
 * JFileChooser with Russian ones by putting string values under UIManager keys. Swing components
 * read these keys when their UI is installed, so dialogs and choosers created before localize runs
 * keep their previous texts.
 */
package client.utils;

import javax.swing.UIManager;

/**
 * Russian texts for the standard Swing dialogs.
 */
public final class L10n {
    /**
     * Private constructor: the class only offers a static method and is never instantiated.
     */
    private L10n() {}

    /**
     * Puts Russian button and label texts of the option panes and file choosers into the
     * UIManager. Called on the EDT after the look and feel is set.
     */
    public static void localize() {
        // Button texts of the option pane dialogs, such as those shown by showConfirmDialog and
        // showOptionDialog.
        UIManager.put("OptionPane.yesButtonText", "Да");
        UIManager.put("OptionPane.noButtonText", "Нет");
        UIManager.put("OptionPane.cancelButtonText", "Отмена");
        UIManager.put("OptionPane.okButtonText", "OK");
        // Default titles of the option pane dialogs when the caller passes none: the generic one,
        // then the message dialog and the input dialog titles.
        UIManager.put("OptionPane.titleText", "Выберите");
        UIManager.put("OptionPane.messageDialogTitle", "Сообщение");
        UIManager.put("OptionPane.inputDialogTitle", "Ввод");

        // Titles and approve and cancel buttons of the file chooser in its open and save modes.
        UIManager.put("FileChooser.openDialogTitleText", "Открыть");
        UIManager.put("FileChooser.saveDialogTitleText", "Сохранить");
        UIManager.put("FileChooser.openButtonText", "Открыть");
        UIManager.put("FileChooser.saveButtonText", "Сохранить");
        UIManager.put("FileChooser.cancelButtonText", "Отмена");
        UIManager.put("FileChooser.updateButtonText", "Обновить");
        UIManager.put("FileChooser.helpButtonText", "Справка");
        UIManager.put("FileChooser.directoryOpenButtonText", "Открыть");
        // Tool tips of the file chooser's approve and cancel buttons.
        UIManager.put("FileChooser.openButtonToolTipText", "Открыть выбранный файл");
        UIManager.put("FileChooser.saveButtonToolTipText", "Сохранить выбранный файл");
        UIManager.put("FileChooser.cancelButtonToolTipText", "Закрыть диалог");
        // The folder combo box label has two keys, one for the open dialog and one for the save
        // dialog; both get the same text.
        UIManager.put("FileChooser.lookInLabelText", "Папка:");
        UIManager.put("FileChooser.saveInLabelText", "Папка:");
        UIManager.put("FileChooser.fileNameLabelText", "Имя файла:");
        UIManager.put("FileChooser.filesOfTypeLabelText", "Тип файлов:");
        UIManager.put("FileChooser.acceptAllFileFilterText", "Все файлы");
        // Tool tips of the navigation and view buttons in the file chooser's toolbar.
        UIManager.put("FileChooser.upFolderToolTipText", "Вверх");
        UIManager.put("FileChooser.homeFolderToolTipText", "Домой");
        UIManager.put("FileChooser.newFolderToolTipText", "Создать папку");
        UIManager.put("FileChooser.listViewButtonToolTipText", "Список");
        UIManager.put("FileChooser.detailsViewButtonToolTipText", "Таблица");
        // Column headers of the file chooser's details (table) view.
        UIManager.put("FileChooser.fileNameHeaderText", "Имя");
        UIManager.put("FileChooser.fileSizeHeaderText", "Размер");
        UIManager.put("FileChooser.fileTypeHeaderText", "Тип");
        UIManager.put("FileChooser.fileDateHeaderText", "Изменён");
        // Message shown when the file chooser fails to create a new folder.
        UIManager.put("FileChooser.newFolderErrorText", "Не удалось создать папку");
    }
}
