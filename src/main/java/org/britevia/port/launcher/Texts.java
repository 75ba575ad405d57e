package org.britevia.port.launcher;

import android.content.Context;

/** The launcher's texts in English and Russian, by id. */
final class Texts {
    private Texts() {
    }

    static final int GAME_FOLDER = 1, START = 2, TEXTURES = 3, DIAGNOSTICS = 5, STORAGE = 6, ALLOW = 7;
    static final int SKIP_INTRO = 8, CREATURES = 9, LAN_PEERS = 10, LANGUAGE = 11, DEVICE_LANGUAGE = 12;
    static final int ENGLISH = 13, RUSSIAN = 14, READY = 15, MISSING = 16, LAST_ERROR = 17, CHECKING = 18;
    static final int NO_FOLDER = 19, SCAN_FAILED = 20, SCAN = 21, ETC2 = 22, ASTC = 23, REMOVE = 24;
    static final int RESTORE = 25, TEXTURES_DONE = 26, NOTHING = 27, CLEANUP_FOUND = 28, DELETE = 29;
    static final int COPIED = 30, NOT_COPIED = 36, NONE = 38, YES = 39, NO = 40;
    static final int CANCEL = 31, OK = 32, PROGRESS_ITEMS = 34, SPACE = 35;
    static final int CLEANUP = 37, CLEANUP_DONE = 74;
    /** Failure codes' texts follow this id: {@code FAILURE + code}. */
    static final int FAILURE = 50;

    private static final String[][] TEXTS = new String[100][];

    static {
        put(GAME_FOLDER, "Game folder", "Папка игры");
        put(START, "Start", "Запустить");
        put(TEXTURES, "Textures", "Текстуры");
        put(DIAGNOSTICS, "Copy diagnostics", "Копировать диагностику");
        put(STORAGE, "Storage access is needed to read the game's files.",
                "Нужен доступ к хранилищу, чтобы читать файлы игры.");
        put(ALLOW, "Allow access", "Разрешить доступ");
        put(SKIP_INTRO, "Skip intro", "Пропускать заставку");
        put(CREATURES, "New creature framework", "Новая система существ");
        put(LAN_PEERS, "LAN peers", "Адреса игроков в сети");
        put(LANGUAGE, "Language", "Язык");
        put(DEVICE_LANGUAGE, "Device language", "Язык устройства");
        put(ENGLISH, "English", "English");
        put(RUSSIAN, "Русский", "Русский");
        put(READY, "Ready", "Готово к запуску");
        put(MISSING, "Missing: %s", "Не найдено: %s");
        put(LAST_ERROR, "Last error: %s", "Последняя ошибка: %s");
        put(CHECKING, "Checking…", "Проверка…");
        put(NO_FOLDER, "Choose the game folder.", "Выберите папку игры.");
        put(SCAN_FAILED, "The textures cannot be read: %s", "Не удалось прочитать текстуры: %s");
        put(SCAN, "%1$d textures, %2$s; converted: %3$s, %4$d copies, %5$s; originals removed: %6$s",
                "Текстур: %1$d, %2$s; преобразованы: %3$s, копий: %4$d, %5$s; оригиналы удалены: %6$s");
        put(ETC2, "Convert to ETC2", "Преобразовать в ETC2");
        put(ASTC, "Convert to ASTC", "Преобразовать в ASTC");
        put(REMOVE, "Remove originals", "Удалить оригиналы");
        put(RESTORE, "Restore originals", "Восстановить оригиналы");
        put(TEXTURES_DONE, "Textures done.", "Текстуры готовы.");
        put(NOTHING, "Nothing to clean up.", "Нечего очищать.");
        put(CLEANUP_FOUND, "%1$s: %2$d files, %3$s. Delete them?", "%1$s: файлов: %2$d, %3$s. Удалить их?");
        put(DELETE, "Delete", "Удалить");
        put(COPIED, "Diagnostics copied.", "Диагностика скопирована.");
        put(NOT_COPIED, "Could not copy the diagnostics.", "Не удалось скопировать диагностику.");
        put(NONE, "none", "нет");
        put(YES, "yes", "да");
        put(NO, "no", "нет");
        put(CANCEL, "Cancel", "Отмена");
        put(OK, "OK", "ОК");
        put(PROGRESS_ITEMS, "%1$d%% (%2$d of %3$d)", "%1$d%% (%2$d из %3$d)");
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
