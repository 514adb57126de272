/*
 * Holds top-level composable lambdas, each drawing one fixed Russian Text, for the community
 * screens' buttons, dialog titles, field labels and hints. Each lambda takes no arguments and
 * keeps no state, so callers can reuse them in any order. They come in two shapes: RowScope
 * receivers for button-style content and plain lambdas for other slots.
 */
package ru.bribevia.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// --- Label composables used by the community screens ---

val sharePassportLabel: @Composable () -> Unit = { Text("Поделиться паспортом", fontFamily = Oyr.serif) }

/**
 * The RowScope receiver matches the content slot of Material3 buttons, so this value can be passed
 * straight into a button. It does not fit a slot that expects a plain () -> Unit.
 */
val shareButtonLabel: @Composable RowScope.() -> Unit = { Text("↗ Поделиться") }

val closeButtonLabel: @Composable RowScope.() -> Unit = { Text("Закрыть") }

/**
 * Titles use the Oyr.serif font family, while labels and hints keep the default font.
 */
val reportErrorLabel: @Composable () -> Unit = { Text("Сообщить об ошибке", fontFamily = Oyr.serif) }

/**
 * Plain lambdas like this can fill TextField label and placeholder slots or dialog text slots.
 */
val describeErrorHint: @Composable () -> Unit = { Text("Опишите ошибку") }

val restorationExampleHint: @Composable () -> Unit = { Text("Например: собор закрыт на реставрацию до 2027 года") }

val contactLabel: @Composable () -> Unit = { Text("Как с вами связаться (необязательно)") }

/**
 * Several values show the same text, such as this one, 14, 56 and 72. Editing one does not change
 * the others.
 */
val closeDialogLabel: @Composable RowScope.() -> Unit = { Text("Закрыть") }

val cancelButtonLabel: @Composable RowScope.() -> Unit = { Text("Отмена") }

val suggestPlaceTitle: @Composable () -> Unit = { Text("Предложить место", fontFamily = Oyr.serif) }

val suggestionsNoticeText: @Composable () -> Unit = { Text("Предложения принимаем от участников с аккаунтом — так мы можем подписать место вашим ником и ответить, если появятся вопросы.") }

val signInOrCreateLabel: @Composable RowScope.() -> Unit = { Text("Войти или создать аккаунт") }

val cancelDialogLabel: @Composable RowScope.() -> Unit = { Text("Отмена") }

val suggestPlaceDialogTitle: @Composable () -> Unit = { Text("Предложить место", fontFamily = Oyr.serif) }

val myProposalsLabel: @Composable RowScope.() -> Unit = { Text("Мои предложения") }

val myProposalsTabLabel: @Composable RowScope.() -> Unit = { Text("Мои предложения") }

/**
 * The asterisk is only part of the displayed text. Nothing here enforces a required field.
 */
val nameFieldLabel: @Composable () -> Unit = { Text("Название*") }

val nameFieldExample: @Composable () -> Unit = { Text("Например: Водопад Кивач") }

val cityFieldLabel: @Composable () -> Unit = { Text("Город или посёлок") }

val locationFieldLabel: @Composable () -> Unit = { Text("Где находится") }

val mapsLinkFieldLabel: @Composable () -> Unit = { Text("Ссылка на Яндекс Карты или как добраться") }

val interestFieldLabel: @Composable () -> Unit = { Text("Чем интересно (необязательно)") }

val removeButtonLabel: @Composable RowScope.() -> Unit = { Text("Убрать") }

val closeSheetLabel: @Composable RowScope.() -> Unit = { Text("Закрыть") }

val cancelSheetLabel: @Composable RowScope.() -> Unit = { Text("Отмена") }

val regionLabel: @Composable () -> Unit = { Text("Регион", fontFamily = Oyr.serif) }

val findRegionLabel: @Composable () -> Unit = { Text("Найти регион") }

val cancelRegionLabel: @Composable RowScope.() -> Unit = { Text("Отмена") }

val myProposalsTitle: @Composable () -> Unit = { Text("Мои предложения", fontFamily = Oyr.serif) }

val openCardLabel: @Composable RowScope.() -> Unit = { Text("Открыть карточку") }

/**
 * The plus sign is a full-width character inside the string.
 */
val suggestPlaceButtonLabel: @Composable RowScope.() -> Unit = { Text("＋ Предложить место") }

val closeCardLabel: @Composable RowScope.() -> Unit = { Text("Закрыть") }
