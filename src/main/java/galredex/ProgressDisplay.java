/*
 * Builds and shows a small window with a progress bar, a status line and a Cancel button. The
 * updating code pushes progress through update, polls isCancelled and can lock out cancelling with
 * setCancellable. Clicking Cancel or closing the window only sets a flag and disables the button,
 * so the window stays until its owner disposes of it. Flags shared with the worker thread are
 * volatile, and widget changes are posted to the event thread.
 */
package galredex;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

/**
 * The window that shows an update's progress; Cancel or closing the window stops the update.
 */
public class ProgressDisplay extends JFrame {
	private final JProgressBar progressBar = new JProgressBar(0, 100);
	private final JLabel statusLabel = new JLabel(" ");
	private final JButton cancelButton = new JButton("Cancel");
	/**
	 * Written by the worker through setCancellable and read on the event thread in cancel, hence
	 * volatile.
	 */
	private volatile boolean cancellable = true;
	/**
	 * Set on the event thread and read by the updating thread.
	 */
	private volatile boolean cancelled;

	public ProgressDisplay(String title) {
		super(title);
		JPanel panel = new JPanel(new BorderLayout(0, 8));
		panel.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
		buttons.add(cancelButton);
		panel.add(progressBar, BorderLayout.NORTH);
		panel.add(statusLabel, BorderLayout.CENTER);
		panel.add(buttons, BorderLayout.SOUTH);
		setContentPane(panel);

		cancelButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				cancel();
			}
		});
		// A close request must not dispose of the frame; it is routed to cancel, so the updater
		// still decides when the window goes.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				cancel();
			}
		});

		setSize(440, 130);
		setLocationRelativeTo(null);
		setVisible(true);
	}

	private void cancel() {
		// While cancelling is locked out, a click or close request is dropped, not remembered for
		// later.
		if (!cancellable)
			return;

		cancelled = true;
		cancelButton.setEnabled(false);
	}

	public boolean isCancelled() {
		return cancelled;
	}

	public void update(final int percent, final String status, final String title) {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				setTitle(title);
				// A negative percent animates the bar without touching its value, so update(-1,
				// ...) keeps the last position shown.
				progressBar.setIndeterminate(percent < 0);
				if (percent >= 0)
					progressBar.setValue(percent);
				statusLabel.setText(status);
			}
		});
	}

	public void setCancellable(final boolean cancellable) {
		this.cancellable = cancellable;
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				// Unlocking after a cancel leaves the button disabled, since it is enabled only
				// while no cancel has happened.
				cancelButton.setEnabled(cancellable && !cancelled);
			}
		});
	}

	public Component getParentComponent() {
		return this;
	}
}
