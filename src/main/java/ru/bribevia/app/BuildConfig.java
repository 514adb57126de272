package ru.bribevia.app;

/**
 * BuildConfig — автоматически генерируемый класс с информацией о сборке.
 * 
 * Содержит константы, доступные в коде приложения:
 * - VERSION_NAME — версия приложения (например, "1.12.0")
 * - VERSION_CODE — код версии в цифровом формате (например, 11200)
 * - APPLICATION_ID — уникальный ID приложения (ru.bribevia.app)
 * - DEBUG — режим отладки
 * - BUILD_TYPE — тип сборки (debug или release)
 * 
 * Файл генерируется автоматически при каждой компиляции.
 * Нельзя редактировать вручную — изменения будут перезаписаны.
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "ru.bribevia.app";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 11200;
  public static final String VERSION_NAME = "1.12.0";
}
