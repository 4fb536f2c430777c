/*
 * Callbacks through which a drag fades the background and closes the view.
 */
package com.dordanor.Discovery;

public interface DragToDismissListener
{
    public void dismiss();
    public void fadeBackground(float alpha);
}
