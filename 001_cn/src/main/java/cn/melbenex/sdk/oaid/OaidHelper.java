/*
 * Looks up the device OAID through optional libraries reached only by reflection, so the app runs
 * whether or not those libraries are bundled. getOaid first tries a static OpenDeviceId getter,
 * then falls back to the asynchronous requestOaid path and waits up to 10 seconds for its
 * callback. The result, or "-1" when none is found, is cached in a volatile static field for later
 * calls. requestOaid picks one of two package layouts of the identifier SDK, registers a
 * reflective listener proxy, and reports "-1" on the failures it catches.
 */
package cn.melbenex.sdk.oaid;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class OaidHelper {
    private static String TAG = "OAIDUtil";
    public static String DEFAULT_OAID = "-1";
    /**
     * Stays null until the first getOaid call finishes its lookup; after that, getOaid returns the
     * cached value at once.
     */
    private static volatile String cachedOaid;

    public interface OaidCallback{
        public void onResult(String oaid);
    }

    /**
     * Synchronized, so concurrent first callers wait instead of starting parallel lookups; a first
     * call may block its thread for up to 10 seconds.
     */
    public static synchronized String getOaid(Context context) {
        if (cachedOaid != null) {
            return cachedOaid;
        }

        // 获取 OpenDeviceId 的 OAID
        try {
            // Set to "" first, so a missing class or a failed invoke leaves it empty, which
            // triggers the fallback below.
            cachedOaid = "";
            Class<?> aliClass = Class.forName("com.alibaba.openid.OpenDeviceId");
            if(aliClass != null){
                Method getter = aliClass.getMethod("getOAID", Context.class);
                cachedOaid = (String) getter.invoke(null, context);
            }
        } catch (Throwable e) {
            Log.w(TAG, "e=" + e.getMessage());
        }

        if (TextUtils.isEmpty(cachedOaid)) {
            // 获取接入mdidsdk的oaid
            final CountDownLatch latch = new CountDownLatch(1);
            // The callback may run on another thread; the latch lets this thread wait for it. A
            // "-1" from the callback is non-empty and is cached as well.
            requestOaid(context, new OaidCallback() {
                @Override
                public void onResult(String oaid) {
                    if(!TextUtils.isEmpty(oaid)){
                        // A callback arriving after the 10-second wait can still overwrite an
                        // already cached "-1", so later calls may return a different id.
                        OaidHelper.cachedOaid = oaid; //后台获取，以后就都从cache里拿
                    }
                    latch.countDown();
                }
            });
            try {
                // Returns after countDown or after 10,000 ms, whichever comes first; a timeout is
                // not an error, and the still-empty value becomes "-1" below.
                latch.await(10000, TimeUnit.MILLISECONDS);
            } catch (Exception ex) {
                Log.w(TAG, "prepareOAIDLatch.await Exception=" + ex.getMessage());
            }
        }
        if (TextUtils.isEmpty(cachedOaid)) {
            cachedOaid = DEFAULT_OAID;
        }

        // 此时 cachedOaid 肯定有值
        Log.d(TAG, "oaid=" + cachedOaid);
        return cachedOaid;
    }

    //异步获取
    public static synchronized void requestOaid(final Context context, final OaidCallback callback) {
        // JLibrary selects the "com.bun.supplier" layout, otherwise IIdentifierListener selects
        // the interfaces layout; with neither present, the callback gets "-1" at once on the
        // calling thread.
        if (isOaidLibraryPresent()) { // 兼容旧版library
            requestOaidFromPackage("com.bun.supplier", context, callback);
        }else if(isOaidInterfacePresent()){
            requestOaidFromPackage("com.bun.miitmdid.interfaces", context, callback);
        }else{
            callback.onResult(DEFAULT_OAID);
        }
    }

    private static synchronized void requestOaidFromPackage(final String packageName, final Context context, final OaidCallback callback){
        try {
            // Resolves the listener interface from the chosen package and the helper's static
            // InitSdk(Context, boolean, listener) method.
            Class<?> listenerClass = Class.forName(packageName + ".IIdentifierListener");
            Class<?> helperClass = Class.forName("com.bun.miitmdid.core.MdidSdkHelper");
            Method initSdk = helperClass.getMethod("InitSdk", new Class[]{Context.class, Boolean.TYPE, listenerClass});
            // The proxy handles every listener method the same way, reading the OAID from the
            // second argument when at least two arguments arrive.
            Object listenerProxy = Proxy.newProxyInstance(context.getClassLoader(), new Class[]{listenerClass}, new InvocationHandler() {
                public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                    try {
                        // The second argument is read through the same package's
                        // IdSupplier.getOAID, and an empty id is reported as "-1".
                        if (args.length > 1) {
                            Object idSupplier = args[1];
                            Class<?> idSupplierClass = Class.forName(packageName + ".IdSupplier");
                            Method getOaid = idSupplierClass.getMethod("getOAID", new Class[0]);
                            String oaid = (String) getOaid.invoke(idSupplier, new Object[0]);
                            if (TextUtils.isEmpty(oaid)) {
                                oaid = DEFAULT_OAID;
                            }
                            Log.w(TAG, "通信院oaid库获取的oaid = " + oaid);
                            callback.onResult(oaid);
                        } else {
                            callback.onResult(DEFAULT_OAID);
                        }
                    }catch (Throwable e) {
                        callback.onResult(DEFAULT_OAID);
                    }
                    // Returns null for every proxied method.
                    return null;
                }
            });
            // The call's return value is ignored; an id arrives only if the SDK later invokes the
            // proxy listener.
            initSdk.invoke(null, new Object[]{context, Boolean.valueOf(true), listenerProxy});
        } catch (Throwable e) {
            Log.w(TAG, "getOAIDByMSIFromPkgName Throwable= " + e.getMessage());
            // A missing class or a failed reflective call reports "-1" through the callback.
            callback.onResult(DEFAULT_OAID);
        }
    }

    private static boolean isOaidLibraryPresent(){
        // Presence is decided by whether Class.forName succeeds; a missing class throws and leads
        // to false.
        try {
            Class libraryClass = Class.forName("com.bun.miitmdid.core.JLibrary");
            if (libraryClass != null) return true;
        } catch (Exception e) {
            Log.w(TAG, "isSupportOAID1_0_13 Exception= " + e.getMessage());
        }
        return false;
    }

    private static boolean isOaidInterfacePresent(){
        // Same check as above, for the interfaces layout of the listener.
        try {
            Class interfaceClass = Class.forName("com.bun.miitmdid.interfaces.IIdentifierListener");
            if (interfaceClass != null) return true;
        } catch (Exception e) {
            Log.w(TAG, "isSupportOAID1_0_23 Exception= " + e.getMessage());
        }
        return false;
    }
}
