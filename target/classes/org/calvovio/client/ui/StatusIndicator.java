package org.calvovio.client.ui;

import org.calvovio.client.controllers.ControllerState;
import org.calvovio.client.controllers.ControllerStateListener;

public class StatusIndicator extends ToolbarItem implements ControllerStateListener {

	/**
	 * Starts in the saved state, with the button disabled until there is something to save.
	 */
	public StatusIndicator() {
		stateChanged(ControllerState.saved);
	}

	@Override
	public void stateChanged(ControllerState state) {
		// Only not_saved and save_error enable the button. Loading changes just the text, leaving
		// enabled state and image as they were.
		switch (state) {
			case loading:
				setText("Loading");
				break;
			case not_saved:
				setText("Save");
				hideImage();
				setEnabled(true);
				break;
			case save_error:
				setText("Error Saving");
				setEnabled(true);
				break;
			case saved:
				setText("Saved");
				hideImage();
				setEnabled(false);
				break;
			case saving:
				setText("Saving");
				setEnabled(false);
				break;
		}
		
	}

}
