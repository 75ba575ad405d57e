package org.britevia.port.launcher;

import android.content.Context;

/** The launcher's texts in English and Russian, by id. */
final class Texts {
    private Texts() {
    }

    static final int CANCEL = 31, OK = 32, PROGRESS_BYTES = 33, PROGRESS_ITEMS = 34, SPACE = 35;
    static final int CLEANUP = 37, CLEANUP_DONE = 74;
    /** Failure codes' texts follow this id: {@code FAILURE + code}. */
    static final int FAILURE = 50;

    private static final String[][] TEXTS = new String[100][];

    static {
        put(CANCEL, "Cancel", "Отмена");
        put(OK, "OK", "ОК");
        put(PROGRESS_BYTES, "%1$s of %2$s", "%1$s из %2$s");
        put(PROGRESS_ITEMS, "%1$d of %2$d files", "%1$d из %2$d файлов");
        put(SPACE, "Needed: %1$s, free: %2$s", "Нужно: %1$s, свободно: %2$s");
        put(CLEANUP, "Clean up", "Очистка");
        put(CLEANUP_DONE, "Clean-up finished.", "Очистка завершена.");
        put(FAILURE + Failure.NOT_ZIP, "The file is not a ZIP archive.", "Файл не является ZIP-архивом.");
        put(FAILURE + Failure.SPLIT, "Split archives are not supported.", "Многотомные архивы не поддерживаются.");
        put(FAILURE + Failure.NOT_FOUND, "A file was not found.", "Файл не найден.");
        put(FAILURE + Failure.UNSAFE, "The archive holds an unsafe path.", "В архиве небезопасный путь.");
        put(FAILURE + Failure.METHOD, "Unsupported compression method.", "Неподдерживаемый метод сжатия.");
        put(FAILURE + Failure.ENCRYPTED, "The archive is encrypted.", "Архив зашифрован.");
        put(FAILURE + Failure.CORRUPT, "The archive is damaged.", "Архив повреждён.");
        put(FAILURE + Failure.FULL, "Not enough free space.", "Недостаточно свободного места.");
        put(FAILURE + Failure.READ_ONLY, "The folder cannot be written.", "Запись в папку невозможна.");
        put(FAILURE + Failure.IO, "Read or write error.", "Ошибка чтения или записи.");
        put(FAILURE + Failure.CANCELLED, "Cancelled.", "Отменено.");
        put(FAILURE + Failure.REMOTE, "The file is not stored on this device.", "Файл не хранится на этом устройстве.");
        put(FAILURE + Failure.CHANGED, "Files changed after the scan; nothing was deleted.",
                "Файлы изменились после проверки; ничего не удалено.");
    }

    private static void put(int id, String english, String russian) {
        TEXTS[id] = new String[]{english, russian};
    }

    /** The text in the launcher's language, or the device's (Russian for ru, uk and be). */
    static String t(Context context, int id) {
        return TEXTS[id][russian(context) ? 1 : 0];
    }

    static boolean russian(Context context) {
        String language = Launch.get(context, "language");
        if (language == null || language.isEmpty())
            language = context.getResources().getConfiguration().getLocales().get(0).getLanguage();
        return "ru".equals(language) || "uk".equals(language) || "be".equals(language);
    }
}
