/*
 * Empty Nokia full-screen canvas; its paint draws nothing, so screen content is left as is.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

class FullScreenCanvas extends FullCanvas {
        public FullScreenCanvas() {
        }

        protected void paint(Graphics g) {
        }
    }
