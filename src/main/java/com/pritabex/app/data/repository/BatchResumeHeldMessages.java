/*
 * Holds a fixed list of strings for a batch held because its secure transfer could not resume. The
 * first entry is the identifier manual_batch_resume_held; the other twenty give the same notice in
 * French, German, Portuguese, Spanish, Italian, English, Russian, Japanese, Chinese and Korean,
 * two per language.
 */
package com.pritabex.app.data.repository;

import java.util.List;

import kotlin.collections.CollectionsKt;

public abstract class BatchResumeHeldMessages {
	/**
	 * Each language has one form that ends with a prompt to retry and one without it. Position
	 * within a pair does not tell which is which: most languages list the retry form first, but
	 * Japanese and Chinese list it second. The list from listOf is read-only, and a membership
	 * check must match the full text exactly, including the typographic apostrophe in the French
	 * entries, so text with a straight apostrophe will not match.
	 */
	public static final List<String> messages = CollectionsKt.listOf(
		"manual_batch_resume_held",
		"Ce lot est en attente, car son transfert sécurisé ne peut pas reprendre. Les autres transferts peuvent continuer. Vérifiez l’appareil destinataire et réessayez.",
		"Ce lot est en attente, car son transfert sécurisé ne peut pas reprendre. Les autres transferts peuvent continuer. Vérifiez l’appareil destinataire.",
		"Dieser Stapel wartet, weil die sichere Übertragung nicht fortgesetzt werden konnte. Andere Übertragungen können weiterlaufen. Prüfe das empfangende Gerät und versuche es erneut.",
		"Dieser Stapel wartet, weil die sichere Übertragung nicht fortgesetzt werden konnte. Andere Übertragungen können weiterlaufen. Prüfe das empfangende Gerät.",
		"Este lote está aguardando porque não foi possível retomar a transferência segura. As outras transferências podem continuar. Verifique o dispositivo de destino e tente novamente.",
		"Este lote está aguardando porque não foi possível retomar a transferência segura. As outras transferências podem continuar. Verifique o dispositivo de destino.",
		"Este lote está en espera porque no se pudo reanudar su transferencia segura. Las demás transferencias pueden continuar. Revisa el dispositivo receptor y vuelve a intentarlo.",
		"Este lote está en espera porque no se pudo reanudar su transferencia segura. Las demás transferencias pueden continuar. Revisa el dispositivo receptor.",
		"Questo gruppo è in attesa perché non è stato possibile riprendere il trasferimento sicuro. Gli altri trasferimenti possono continuare. Controlla il dispositivo destinatario e riprova.",
		"Questo gruppo è in attesa perché non è stato possibile riprendere il trasferimento sicuro. Gli altri trasferimenti possono continuare. Controlla il dispositivo destinatario.",
		"This batch is waiting because its secure transfer could not resume. Other transfers can continue. Check the receiving device and retry.",
		"This batch is waiting because its secure transfer could not resume. Other transfers can continue. Check the receiving device.",
		"Пакет ожидает, поскольку не удалось возобновить защищённую передачу. Другие передачи могут продолжаться. Проверьте принимающее устройство и повторите попытку.",
		"Пакет ожидает, поскольку не удалось возобновить защищённую передачу. Другие передачи могут продолжаться. Проверьте принимающее устройство.",
		"安全な転送を再開できなかったため、この一括送信は待機中です。他の転送は継続できます。受信側の端末を確認してください。",
		"安全な転送を再開できなかったため、この一括送信は待機中です。他の転送は継続できます。受信側の端末を確認して再試行してください。",
		"此批次正在等待，因为无法恢复其安全传输。其他传输可以继续。请检查接收设备。",
		"此批次正在等待，因为无法恢复其安全传输。其他传输可以继续。请检查接收设备后重试。",
		"보안 전송을 다시 시작할 수 없어 이 일괄 전송이 대기 중입니다. 다른 전송은 계속할 수 있습니다. 수신 기기를 확인하고 다시 시도하세요.",
		"보안 전송을 다시 시작할 수 없어 이 일괄 전송이 대기 중입니다. 다른 전송은 계속할 수 있습니다. 수신 기기를 확인하세요."
	);
}
