package space.webgui.wmc.core;

/**
 * Ports GLFW's key codes to the AWT codes a {@link java.awt.event.KeyEvent} carries.
 *
 * <p>GLFW's letters, digits and most literal keys happen to coincide with AWT's virtual-key
 * codes, so they port unchanged; the rest - the navigation block, the function row, the numpad
 * and the modifiers - do not, and are listed explicitly below.</p>
 */
final class GlfwKeys {

  /** GLFW shift modifier bit. */
  private static final int MOD_SHIFT = 0x0001;

  /** GLFW control modifier bit. */
  private static final int MOD_CONTROL = 0x0002;

  /** GLFW alt modifier bit. */
  private static final int MOD_ALT = 0x0004;

  /** GLFW "super" modifier bit (the Windows or command key). */
  private static final int MOD_SUPER = 0x0008;

  private GlfwKeys() {
  }

  /**
   * Ports one GLFW key code to AWT.
   *
   * @param glfw a GLFW {@code GLFW_KEY_*} code
   * @return the matching {@link java.awt.event.KeyEvent} virtual-key code, or {@code 0} when
   *     there is none
   */
  static int toAwtKey(int glfw) {
    // GLFW's letter codes are the ASCII capitals, which are also AWT's VK_A to VK_Z, so a letter
    // passes through unchanged; 'A' is 65 on both sides.
    if (glfw >= 'A' && glfw <= 'Z') {
      return glfw;
    }
    // Digits coincide the same way: GLFW's digit codes are ASCII '0' to '9', the same numbers as
    // VK_0 to VK_9.
    if (glfw >= '0' && glfw <= '9') {
      return glfw;
    }
    return switch (glfw) {
      case 256 -> 27;               // escape
      // Both enter keys fold into one AWT code, so a listener cannot tell them apart by key code.
      case 257, 335 -> 10;          // enter, numpad enter
      case 258 -> 9;                // tab
      case 259 -> 8;                // backspace
      case 260 -> 155;              // insert
      case 261 -> 127;              // delete
      case 262 -> 39;               // right
      case 263 -> 37;               // left
      case 264 -> 40;               // down
      case 265 -> 38;               // up
      case 266 -> 33;               // page up
      case 267 -> 34;               // page down
      case 268 -> 36;               // home
      case 269 -> 35;               // end
      case 280 -> 20;               // caps lock
      case 281 -> 145;              // scroll lock
      case 282 -> 144;              // num lock
      case 283 -> 154;              // print screen
      case 284 -> 19;               // pause
      // Both F-key runs are contiguous, so an offset ports them all; F5 is GLFW 294, which gives
      // 112 + 4 = 116.
      case 290, 291, 292, 293, 294, 295, 296, 297, 298, 299, 300, 301 ->
          112 + (glfw - 290);       // f1 through f12
      // Numpad digits are contiguous on both sides; numpad 7 is GLFW 327, which gives 96 + 7 =
      // 103.
      case 320, 321, 322, 323, 324, 325, 326, 327, 328, 329 ->
          96 + (glfw - 320);        // numpad digits
      case 330 -> 110;              // numpad decimal
      case 331 -> 111;              // numpad divide
      case 332 -> 106;              // numpad multiply
      case 333 -> 109;              // numpad subtract
      case 334 -> 107;              // numpad add
      case 336 -> 61;               // numpad equal
      // The left and right modifier keys collapse to one AWT code each, so which side was pressed
      // is lost here.
      case 340, 344 -> 16;          // shift
      case 341, 345 -> 17;          // control
      case 342, 346 -> 18;          // alt
      case 343, 347 -> 157;         // super
      case 348 -> 525;              // menu
      // Most literal keys keep their ASCII value in both schemes; only apostrophe and grave accent
      // take different AWT codes.
      case 32 -> 32;                // space
      case 39 -> 222;               // apostrophe
      case 44 -> 44;                // comma
      case 45 -> 45;                // minus
      case 46 -> 46;                // period
      case 47 -> 47;                // slash
      case 59 -> 59;                // semicolon
      case 61 -> 61;                // equal
      case 91 -> 91;                // left bracket
      case 92 -> 92;                // backslash
      case 93 -> 93;                // right bracket
      case 96 -> 192;               // grave accent
      // 0 is KeyEvent.VK_UNDEFINED, so callers should treat it as "no key" rather than as a real
      // code.
      default -> 0;
    };
  }

  /**
   * Ports GLFW's modifier bit-set to the AWT modifier mask a {@code KeyEvent} carries.
   *
   * @param glfwModifiers {@code GLFW_MOD_*} bits
   * @return AWT {@code InputEvent} modifier bits
   */
  static int toAwtModifiers(int glfwModifiers) {
    // Only the four bits below are ported, into the extended *_DOWN_MASK family; any other GLFW
    // bit, such as caps lock or num lock, is dropped. For example, 0x0003 (shift and control)
    // gives SHIFT_DOWN_MASK | CTRL_DOWN_MASK.
    int awt = 0;
    if ((glfwModifiers & MOD_SHIFT) != 0) {
      awt |= java.awt.event.InputEvent.SHIFT_DOWN_MASK;
    }
    if ((glfwModifiers & MOD_CONTROL) != 0) {
      awt |= java.awt.event.InputEvent.CTRL_DOWN_MASK;
    }
    if ((glfwModifiers & MOD_ALT) != 0) {
      awt |= java.awt.event.InputEvent.ALT_DOWN_MASK;
    }
    if ((glfwModifiers & MOD_SUPER) != 0) {
      awt |= java.awt.event.InputEvent.META_DOWN_MASK;
    }
    return awt;
  }
}
