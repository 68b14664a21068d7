/*
 * Wraps another drawable and hands auto-mirroring reads and writes straight to the wrapped one.
 */
package unnamed;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

class MirroredDrawable extends DrawableWrapper {

  static class MirroredState extends DrawableWrapperState {

    MirroredState(DrawableWrapperState orig, Resources res) {
      super(orig, res);
    }

    /**
     * Copies built from the shared constant state come back as MirroredDrawable, so they keep
     * forwarding auto-mirroring.
     */
    @Override public Drawable newDrawable(Resources res) {
      return new MirroredDrawable(this, res);
    }
  }

  MirroredDrawable(Drawable d) {
    super(d);
  }

  MirroredDrawable(DrawableWrapperState ws, Resources res) {
    super(ws, res);
  }

  @Override DrawableWrapperState createConstantState() {
    return new MirroredState(state, null);
  }

  @Override public boolean isAutoMirrored() {
    return drawable.isAutoMirrored();
  }

  @Override public void setAutoMirrored(boolean mirrored) {
    drawable.setAutoMirrored(mirrored);
  }

}
