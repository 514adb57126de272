/*
 * Holds fixed Russian captions as composable lambdas in object properties, so every read of a
 * property returns the same lambda instance instead of building a new one.
 */
package ru.bribevia.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared composable lambdas used by the screens in OnlineUi.kt
object ComposableSingletonsOnlineUi {
  /**
   * The RowScope receiver means this value can only be passed where a RowScope content lambda is
   * expected; the body uses nothing from that scope.
   */
  internal val deleteAccountText: @Composable RowScope.() -> Unit = {
    Text(text = "Удаление аккаунта")
  }

  internal val signInOrRegisterText: @Composable RowScope.() -> Unit = {
    Text(text = "Войти или зарегистрироваться")
  }

  internal val logoutText: @Composable RowScope.() -> Unit = {
    Text(text = "Выйти из аккаунта")
  }

  internal val cancelText: @Composable RowScope.() -> Unit = {
    Text(text = "Отмена")
  }

  internal val emailLabel: @Composable () -> Unit = {
    Text(text = "Почта")
  }

  internal val nicknameLabel: @Composable () -> Unit = {
    Text(text = "Ник")
  }

  internal val passwordLabel: @Composable () -> Unit = {
    Text(text = "Пароль")
  }

  internal val readConsentText: @Composable RowScope.() -> Unit = {
    Text(text = "Прочитать согласие")
  }

  internal val restorePasswordText: @Composable RowScope.() -> Unit = {
    Text(text = "Восстановить пароль или подтвердить почту")
  }

  internal val declineDownloadText: @Composable RowScope.() -> Unit = {
    Text(text = "Не получать")
  }

  internal val downloadMarksTitle: @Composable () -> Unit = {
    Text(text = "Получить метки с сервера?")
  }

  internal val signInToCompareText: @Composable RowScope.() -> Unit = {
    Text(text = "Войти для сравнения")
  }
}
