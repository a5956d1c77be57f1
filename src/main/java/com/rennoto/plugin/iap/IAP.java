/*
 * Bridges native game code to a store-specific in-app purchase client. init picks the client from
 * the native target platform, choosing Amazon when it matches and Android otherwise. It stores the
 * context, client and handler in static fields that every later call reads, so init must run
 * first. Requests from native code go to the client, some of them posted to the UI thread. Client
 * results come back through the internal handler, which posts them to the GL thread when the
 * context offers one, and then calls the matching native callback.
 */
package com.rennoto.plugin.iap;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.rennoto.plugin.Platform;
import com.rennoto.plugin.iap.amazon.AmazonIAPImpl;
import com.rennoto.plugin.iap.android.AndroidIAPImpl;

import java.lang.reflect.Method;

// IAP factory
public class IAP {
    private static final String TAG = "IAP";
    /**
     * Also cast to an Activity by runOnMainThread; while it is still null, posted work runs
     * directly on the calling thread.
     */
    protected static Context _sContext;
    protected static IIAP _sClient;
    protected static IIAPHandler _sHandler;
    protected static Platform _platform;
    /**
     * Found by reflection in init. It stays null when the context class has no public
     * runOnGLThread(Runnable), and results then go to the UI thread instead.
     */
    protected static Method _reflectRunOnGLThread;

    /**
     * This internal handler is used to handle IAP result and forward it to the
     * native callbacks.
     */
    private static class IAPHandlerImpl implements IIAPHandler {
        public void onInitialized(final boolean success) {
            runOnGLThread(
                new Runnable() {
                    public void run() { IAP.onInitialized(success); };
                });
        }

        public void onDestroyed() {
            //nothing to be implemented on C++ layer
        }

        public void onRequestProductsSuccess(final Product[] products) {
            runOnGLThread(
                new Runnable() {
                    // The count is taken from the array here so native code receives it alongside
                    // the array; an empty array gives 0.
                    public void run() { IAP.onRequestProductsSuccess(products.length, products); }
                });
        }

        public void onRequestProductsFailure(final String msg)
        {
            runOnGLThread(
                new Runnable() {
                    public void run() { IAP.onRequestProductsFailure(msg); }
                });
        }

        public void onRestoreProduct(final String productId)
        {
            runOnGLThread(
                new Runnable() {
                    public void run() { IAP.onRestoreProduct(productId); }
                });
        }

        public void onRestoreSuccess()
        {
            runOnGLThread(
                new Runnable() {
                    public void run() { IAP.onRestoreSuccess(); }
                });
        }

        public void onRestoreFailure(final String msg)
        {
            runOnGLThread(
                new Runnable() {
                    public void run() { IAP.onRestoreFailure(msg); }
                });
        }

        public void onPurchaseSuccess(final Product product)
        {
            runOnGLThread(
                new Runnable() {
                    public void run() { IAP.onPurchaseSuccess(product); }
                });
        }

        public void onPurchaseCanceled(final String productId)
        {
            runOnGLThread(
                new Runnable() {
                    public void run() { IAP.onPurchaseCanceled(productId); }
                });
        }

        public void onPurchaseFailure(final String productId, final String msg)
        {
            runOnGLThread(
                new Runnable() {
                    public void run() { IAP.onPurchaseFailure(productId, msg); }
                });
          }
    }

    private IAP() {
    }

    /**
     * Init method which should be called before all IAP method.
     * 
     * @param context
     *            the application context
     */
    public static void init(Context context){
        Log.d(TAG, "IAP::init (java)");
        _sContext = context;

        Log.d(TAG, "IAP " + getTargetPlatform() + " starting.");

        try {
            // getMethod finds only public methods, including inherited ones; any failure just
            // leaves the field null instead of stopping init.
            _reflectRunOnGLThread = _sContext.getClass().getMethod(
                "runOnGLThread", Runnable.class);
        } catch (Exception e) {
            Log.d(TAG, "Context class has no method: 'runOnGLThread'. All methods will run in main thread.");
        }
        // The handler is created before the client because each client keeps it to report its
        // results.
        _sHandler = new IAPHandlerImpl();
                // Any platform string other than Amazon's, including an unexpected one, selects
                // the Android client, which also needs the public key from native code.
                if(getTargetPlatform().equals(Platform.AMAZON.toString())){
                        _platform = Platform.AMAZON;
                        _sClient = new AmazonIAPImpl(_sContext, _sHandler);
                }
                else{
                        _platform = Platform.ANDROID;
                        _sClient = new AndroidIAPImpl(_sContext, getApplicationPublicKey(), _sHandler);
                }
    }

    /**
     * Initialize IAP.
     */
    public static void initIAP() {
        Log.d(TAG, "initIAP");
        // Client init is posted to the UI thread; if init has not run, _sClient is null and this
        // Runnable would throw.
        runOnMainThread(
            new Runnable() {
                public void run() {
                    _sClient.init();
                }
            });
    }

    /**
     *  Start purchasing process.
     *
     *  @param productId to be purchased.
     */
    public static void purchase(final String productId) {
        Log.d(TAG, "purchase(" + productId + ")");
        runOnMainThread(
            new Runnable() {
                public void run() {
                    _sClient.purchase(productId);
                }
            });
    }

    /**
     *  To validate the product information.
     */
    public static void requestProducts() {
        Log.d(TAG, "requestProducts");
        // The product ids come from native code; unlike purchase, this method and restore call the
        // client on the current thread.
        String[] products = getProducts();
        _sClient.requestProducts(products);
    }

    /**
     * Restore the products which are purchased.
     */
    public static void restore() {
        Log.d(TAG, "restore()");
        _sClient.restore();
    }

    /**
     * Only call this in android
     */
    public static void consumeAllPurchases(){
        Log.d(TAG, "Consume all purchases");
        runOnMainThread(
                new Runnable() {
                    public void run() {
                        _sClient.consumeAllPurchases();
                    }
                });
    }

    /**
     * Unlike the other entry points, this one checks for a missing client, so it can be called
     * even if init never ran.
     */
    public static void destroy(){
        runOnMainThread(
                new Runnable() {
                    public void run() {
                        Log.d(TAG, "destroy()");
                        if (_sClient != null) {
                            _sClient.destroy();
                        }
                    }
                });
    }

    /**
     * Gets the applications public key.
     * Only Android
     */
    private static native String getApplicationPublicKey();

    /**
     * Native call to retrieve the platform in which the app is being built for.
     */
    public static native String getTargetPlatform();

    private static native String[] getProducts();

    /**
     * Falls back to the UI thread both when no GL method was found and when the reflective call
     * throws, so the callback is still handed to a thread in either case.
     */
    public static void runOnGLThread(final Runnable r) {
        if (_reflectRunOnGLThread != null) {
            try {
                _reflectRunOnGLThread.invoke(_sContext, r);
            } catch (Exception e) {
                runOnMainThread(r);
            }
        } else {
            runOnMainThread(r);
        }
    }

    /**
     * Because of the cast, a non-null context must be an Activity. Before init sets a context, the
     * Runnable runs synchronously on the caller's thread.
     */
    public static void runOnMainThread(Runnable r) {
        if (_sContext != null) {
            ((Activity)_sContext).runOnUiThread(r);
        } else {
            Log.d(TAG, "Runnable executed in current thread.");
            r.run();
        }
    }

    /**
     * Native callbacks, each reached here only through IAPHandlerImpl on the thread chosen by
     * runOnGLThread.
     */
    private static native void onInitialized(boolean isOK);

    private static native void onRequestProductsSuccess(int count, Product[] products);

    private static native void onRequestProductsFailure(String errorMsg);

    private static native void onRestoreProduct(String productID);

    private static native void onRestoreSuccess();

    private static native void onRestoreFailure(String errorMsg);

    private static native void onPurchaseSuccess(Product product);

    private static native void onPurchaseCanceled(String productId);

    private static native void onPurchaseFailure(String productId, String errorMsg);

    private static native void onDestroyed();
}
