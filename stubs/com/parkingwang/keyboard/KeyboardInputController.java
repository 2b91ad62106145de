// Stand-in for the parkingwang plate keyboard (com.parkingwang.keyboard), which no registry serves.
package com.parkingwang.keyboard;

public class KeyboardInputController {
    private final PopupKeyboard keyboard;

    KeyboardInputController(PopupKeyboard keyboard) {
        this.keyboard = keyboard;
    }

    /**
     * Shows the number; the plate takes 8 characters when locked on the new-energy type or when
     * the number has 8
     */
    public KeyboardInputController updateNumberLockType(String number, boolean lockedOnNewEnergyType) {
        keyboard.inputView.set8thVisibility(lockedOnNewEnergyType || number.length() > 7);
        keyboard.inputView.updateNumber(number);
        return this;
    }
}
