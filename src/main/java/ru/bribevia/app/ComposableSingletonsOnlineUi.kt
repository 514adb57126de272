package ru.bribevia.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared composable lambdas used by the screens in OnlineUi.kt
object ComposableSingletonsOnlineUi {
  /**
   * The RowScope receiver matches the content slot of Material3 buttons. Each object field is
   * built once, so every recomposition reuses the same lambda instance.
   */
  internal val `lambda$-1210018133`: @Composable RowScope.() -> Unit = {
    Text(text = "Удаление аккаунта")
  }

  internal val `lambda$1956405580`: @Composable RowScope.() -> Unit = {
    Text(text = "Войти или зарегистрироваться")
  }

  internal val `lambda$-1244805542`: @Composable RowScope.() -> Unit = {
    Text(text = "Выйти из аккаунта")
  }

  internal val `lambda$-1780931244`: @Composable RowScope.() -> Unit = {
    Text(text = "Отмена")
  }

  /**
   * Without a receiver, these fit slots such as a text field label or a dialog title, which take
   * no RowScope.
   */
  internal val `lambda$1652675050`: @Composable () -> Unit = {
    Text(text = "Почта")
  }

  internal val `lambda$2000254661`: @Composable () -> Unit = {
    Text(text = "Ник")
  }

  internal val `lambda$2087484577`: @Composable () -> Unit = {
    Text(text = "Пароль")
  }

  internal val `lambda$-1457686177`: @Composable RowScope.() -> Unit = {
    Text(text = "Прочитать согласие")
  }

  internal val `lambda$613257485`: @Composable RowScope.() -> Unit = {
    Text(text = "Восстановить пароль или подтвердить почту")
  }

  internal val `lambda$790122877`: @Composable RowScope.() -> Unit = {
    Text(text = "Не получать")
  }

  internal val `lambda$1273894914`: @Composable () -> Unit = {
    Text(text = "Получить метки с сервера?")
  }

  internal val `lambda$-549888978`: @Composable RowScope.() -> Unit = {
    Text(text = "Войти для сравнения")
  }
}
