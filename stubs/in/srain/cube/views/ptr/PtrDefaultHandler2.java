// Stand-in for PtrDefaultHandler2 of the load-more fork of ultra-ptr (the served ultra-ptr 1.0.11
// has only PtrDefaultHandler): a pull handler with a load-more callback beside the refresh one.
package in.srain.cube.views.ptr;

public abstract class PtrDefaultHandler2 extends PtrDefaultHandler {
    public abstract void onLoadMoreBegin(PtrFrameLayout frame);
}
