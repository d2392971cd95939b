/*
 * Shows the prompt raised for a crash already attributed to a provider, with three stacked
 * buttons. Review opens a crash report screen filled with the crash text, Later just closes, and
 * Never mutes that provider and then closes.
 */
package com.telrario.common.report;

import com.telrario.common.ui.Screens;
import com.telrario.common.ui.settings.KitButton;
import com.telrario.common.ui.settings.KitDialog;

import java.util.List;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * The prompt a found crash raises: review it as a report, decide later, or never be asked for
 * this provider again.
 */
final class CrashPromptScreen extends KitDialog {
	private final CrashScan.Found crash;

	CrashPromptScreen(Screen parent, CrashScan.Found crash) {
		super(Component.translatable("telrario.report.crash.title"), parent);
		this.crash = crash;
	}

	@Override
	protected List<Component> body() {
		// The provider's name fills the body's translation argument.
		return List.of(Component.translatable("telrario.report.crash.body", crash.provider().name()));
	}

	@Override
	protected boolean stackButtons() {
		return true;
	}

	@Override
	protected List<KitButton> buttons() {
		// Review hands the report screen this dialog's own parent, not the dialog itself.
		return List.of(
				button(Component.translatable("telrario.report.crash.review"),
						() -> Screens.open(new ReportScreen(crash.provider(), ReportKind.CRASH,
								crash.text(), null, null, parent))),
				button(Component.translatable("telrario.report.crash.later"), this::onClose),
				// Mutes this provider's prompts.
				button(Component.translatable("telrario.report.crash.never"), () -> {
					Reports.mute(crash.provider());
					onClose();
				}));
	}
}
