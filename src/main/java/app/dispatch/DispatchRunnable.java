/*
 * Bundles many unrelated small tasks into one Runnable. The integer kind, set at construction,
 * picks a branch of run(), and the untyped slots first and second carry that branch's operands,
 * which the branch casts to the types it needs. A caller must pair each kind with slot values of
 * the matching types, or run() fails with ClassCastException. Kinds 22 to 28 hand off to private
 * helpers that finish a task, chain a continuation, call a listener under its lock, or run a
 * Callable and record its value or failure. Kind 11 is a long start-up sequence that builds
 * components, guards each against a second start, applies default consent, reconciles stored app
 * ids and starts the service client.
 */
package app.dispatch;

import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import com.google.android.gms.internal.measurement.W3_2;
import com.google.android.gms.internal.measurement.Y4_2;

import C4.G_2;
import C4.j_2;

import e2.A1_2;
import e2.K1_2;
import e2.Q1_2;
import e2.X1_2;
import e2.a2_2;
import e2.b2_2;
import e2.c2_2;
import e2.v1_2;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Holds no state beyond the selector and the two operand slots, so one instance can be handed on
 * again unchanged, as case 9 does with this.
 */
public final class DispatchRunnable implements Runnable {
    // Selects which task run() performs.
    public final int kind;
    /**
     * First operand, whose type depends on kind: the task in kinds 22 to 27, the config in kind
     * 11, the scanner in kind 8.
     */
    public Object first;
    /**
     * Second operand, usually the object the task acts on: the continuation or listener holder in
     * kinds 22 to 27, the Callable in 28, the scan callback in 8.
     */
    public Object second;

    /**
     * Leaves both slots null, and every branch of run() reads at least one slot, so the public
     * fields must be filled before the task runs.
     */
    public DispatchRunnable(int kind) {
        this.kind = kind;
    }

    /**
     * Takes first before second; the three-argument constructor below takes second first.
     */
    public DispatchRunnable(int kind, Object first, Object second, boolean z) {
        this(kind);
        this.first = first;
        this.second = second;
    }

    /**
     * Arguments come in the order second, kind, first; confusing this with the other constructor
     * swaps the slots and breaks the casts in run().
     */
    public DispatchRunnable(Object second, int kind, Object first) {
        this.kind = kind;
        this.second = second;
        this.first = first;
    }

    /**
     * Fixes kind to 10 and fills the slots in the layout case 10 reads: the service in first and
     * j0Var in second.
     */
    public DispatchRunnable(e2.j0_2 j0Var, com.google.android.gms.internal.measurement.L_2 l_,
            ServiceConnection serviceConnection) {
        this.kind = 10;
        this.first = l_;
        this.second = j0Var;
    }

    /**
     * Kind 22. When k() on the task is true, only u() is called on the continuation's holder r.
     * Otherwise the function q is applied to the task, its value goes to r.t, and any exception
     * goes to r.s instead.
     */
    private final void completeTask() {
        j2.i_2 task = (j2.i_2) this.first;
        boolean canceled = task.k();
        j2.n_2 continuation = (j2.n_2) this.second;
        if (canceled) {
            continuation.r.u();
            return;
        }
        Object result;
        try {
            result = continuation.q.o(task);
        } catch (j2.g_2 e) {
            // A j2.g_2 whose cause is an Exception is unwrapped so r.s gets the cause; when the
            // cause is null or an Error, the wrapper itself is passed on.
            if (e.getCause() instanceof Exception) {
                continuation.r.s((Exception) e.getCause());
                return;
            }
            continuation.r.s(e);
            return;
        } catch (Exception e) {
            // Any other exception from q.o becomes the failure unchanged; Errors are not caught
            // here and leave run().
            continuation.r.s(e);
            return;
        }
        // Reached only when q.o returned normally, so a null value is passed on as a result and
        // not as a failure.
        continuation.r.t(result);
    }

    /**
     * Kind 23. q.o maps the finished task to another task, and the continuation is registered on
     * that task so it settles when that task does. Exceptions from q.o fail r the same way
     * completeTask does.
     */
    private final void runContinuation() {
        j2.n_2 continuation = (j2.n_2) this.second;
        j2.i_2 next;
        try {
            next = (j2.i_2) continuation.q.o((j2.i_2) this.first);
        } catch (j2.g_2 e) {
            if (e.getCause() instanceof Exception) {
                continuation.r.s((Exception) e.getCause());
                return;
            }
            continuation.r.s(e);
            return;
        } catch (Exception e) {
            continuation.r.s(e);
            return;
        }
        // A null task cannot be chained, so the continuation is failed through its own f with a
        // NullPointerException and not through r.s.
        if (next == null) {
            continuation.f(new NullPointerException("Continuation returned null"));
            return;
        }
        // The same continuation object is passed to e, d and a, all on the executor j2.k_2.b, so
        // it hears every outcome of next.
        V1.i_2 executor = j2.k_2.b;
        next.e(executor, continuation);
        next.d(executor, continuation);
        next.a(executor, continuation);
    }

    /**
     * Kind 24. r is read and invoked while holding q, so the read and the call happen under one
     * lock; a null r means nobody is told.
     */
    private final void notifyCompleteListener() {
        synchronized (((j2.o_2) this.second).q) {
            j2.d_2 listener = (j2.d_2) ((j2.o_2) this.second).r;
            if (listener != null) {
                listener.n((j2.i_2) this.first);
            }
        }
    }

    /**
     * Kind 25. The task's exception from h() goes through I1.m_2.j before it reaches the
     * listener's f, all while q is held, as in kind 24.
     */
    private final void notifyFailureListener() {
        synchronized (((j2.o_2) this.second).q) {
            j2.e_2 listener = (j2.e_2) ((j2.o_2) this.second).r;
            if (listener != null) {
                Exception e = ((j2.i_2) this.first).h();
                I1.m_2.j(e);
                listener.f(e);
            }
        }
    }

    /**
     * Kind 26. The task's value from i() is handed to the listener's d under lock q; nothing
     * happens when r is null.
     */
    private final void notifySuccessListener() {
        synchronized (((j2.o_2) this.second).q) {
            j2.f_2 listener = (j2.f_2) ((j2.o_2) this.second).r;
            if (listener != null) {
                listener.d(((j2.i_2) this.first).i());
            }
        }
    }

    /**
     * Kind 27. The success function in q is applied to the task's value i(), and the returned task
     * is chained as in runContinuation. Failures go to continuation.f, not to a holder r.
     * CancellationException is caught before Exception because it is a subclass: it calls a() and
     * skips f.
     */
    private final void runSuccessContinuation() {
        j2.o_2 continuation = (j2.o_2) this.second;
        j2.i_2 next;
        try {
            next = ((j2.h) continuation.q).j(((j2.i_2) this.first).i());
        } catch (j2.g_2 e) {
            if (e.getCause() instanceof Exception) {
                continuation.f((Exception) e.getCause());
                return;
            }
            continuation.f(e);
            return;
        } catch (CancellationException e) {
            // Cancellation is kept apart from failure, so f is not called for it.
            continuation.a();
            return;
        } catch (Exception e) {
            continuation.f(e);
            return;
        }
        if (next == null) {
            // As in kind 23, a null task fails the continuation with a NullPointerException.
            continuation.f(new NullPointerException("Continuation returned null"));
            return;
        }
        V1.i_2 executor = j2.k_2.b;
        next.e(executor, continuation);
        next.d(executor, continuation);
        next.a(executor, continuation);
    }

    /**
     * Kind 28. Calls the Callable in second and stores its value with t. An Exception goes to s
     * unchanged; any other Throwable, such as an Error, is wrapped in a RuntimeException, so s
     * only ever receives an Exception.
     */
    private final void runCallable() {
        j2.r_2 task = (j2.r_2) this.first;
        try {
            task.t(((Callable) this.second).call());
        } catch (Exception e) {
            task.s(e);
        } catch (Throwable e) {
            // Wrapping keeps the type that s expects and still reports Errors to the task, instead
            // of letting them escape run().
            task.s(new RuntimeException(e));
        }
    }

    @Override
    public final void run() {
        // Each case returns or throws after its one task, so no case falls through into the next.
        switch (this.kind) {
            case 0: {
                j_2 writer = (j_2) this.second;
                // Hands first to writer.q.h. If that throws anything, the error is passed to
                // writer.p.b before writer.q is closed, so the failure is recorded even if close()
                // itself then throws.
                try {
                    writer.q.h((D4.l_2) this.first);
                } catch (Throwable e) {
                    writer.p.b(e);
                    writer.q.close();
                }
                return;
            }
            case 1: {
                // The accumulated text in the StringBuilder is read once and parsed into a single
                // payload, which is passed to g with true.
                B4.c0_2 payload = B4.c0_2.h.h(((StringBuilder) this.first).toString());
                ((G_2) this.second).g(payload, true);
                return;
            }
            case 2:
                ((G_2) this.second).f.d((v4.d_2) this.first);
                return;
            case 3: {
                E1.p_2 client = (E1.p_2) this.first;
                IBinder binder = (IBinder) this.second;
                // The whole binding runs under the client's monitor, so q and o change together
                // for any code that locks the same client.
                synchronized (client) {
                    // A null binder fails the client with code 0 and builds no wrapper.
                    if (binder == null) {
                        client.a("Null service connection", 0);
                    } else {
                        try {
                            client.q = new E1.q_2(binder);
                        } catch (RemoteException e) {
                            // When the wrapper constructor throws, the client is failed with the
                            // message, and the return skips setting o to 2 and queuing work.
                            client.a(e.getMessage(), 0);
                            return;
                        }
                        // o becomes 2 only once q holds a wrapper; then an E1.n_2 built from the
                        // client and 0 is queued on the executor client.t.b.
                        client.o = 2;
                        client.t.b.execute(new E1.n_2(client, 0));
                    }
                }
                return;
            }
            case 4: {
                E1.p_2 client = (E1.p_2) this.first;
                // The request id comes from second, and the lookup in client.s happens under the
                // client lock; if the id is no longer present, the timeout does nothing.
                int requestId = ((E1.s_2) this.second).a;
                synchronized (client) {
                    E1.s_2 request = (E1.s_2) client.s.get(requestId);
                    if (request != null) {
                        Log.w("MessengerIpcClient", "Timing out request: " + requestId);
                        // The entry is removed before it is failed, so the same id cannot be timed
                        // out twice, and c() runs last.
                        client.s.remove(requestId);
                        request.c(new E1.t_2("Timed out waiting for response", null, 0));
                        client.c();
                    }
                }
                return;
            }
            case 5: {
                H1.j_2 holder = (H1.j_2) this.first;
                H1.j_2.b_2 notifier = (H1.j_2.b_2) this.second;
                // holder.b is read once; the callback runs only when it is non-null.
                Object value = holder.b;
                if (value != null) {
                    notifier.a(value);
                }
                return;
            }
            case 6: {
                h2.l_2 response = (h2.l_2) this.first;
                // Outer result p decides the path. On failure, p goes to coordinator.v.b. On
                // success, the nested response q must also succeed before its binder becomes an
                // account accessor.
                F1.b_2 result = response.p;
                boolean success = result.l();
                H1.n0_2 coordinator = (H1.n0_2) this.second;
                if (success) {
                    I1.G_2 resolveResponse = response.q;
                    I1.m_2.j(resolveResponse);
                    F1.b_2 resolveResult = resolveResponse.q;
                    // An outer success with an inner failure is logged and reported through b;
                    // u.q() runs and the return skips the shared tail.
                    if (!resolveResult.l()) {
                        String resultText = String.valueOf(resolveResult);
                        Exception e = new Exception();
                        Log.wtf("SignInCoordinator",
                                "Sign-in succeeded with resolve account failure: ".concat(resultText), e);
                        ((H1.Z_2) coordinator.v).b(resolveResult);
                        coordinator.u.q();
                        return;
                    }
                    H1.m0_2 callback = coordinator.v;
                    IBinder binder = resolveResponse.p;
                    I1.i_2 accountAccessor;
                    if (binder == null) {
                        accountAccessor = null;
                    } else {
                        // queryLocalInterface yields an in-process implementation when the binder
                        // lives in this process; otherwise a proxy I1.i0_2 is built over the
                        // binder with the same descriptor.
                        IInterface localInterface = binder
                                .queryLocalInterface("com.google.android.gms.common.internal.IAccountAccessor");
                        if (localInterface instanceof I1.i_2) {
                            accountAccessor = (I1.i_2) localInterface;
                        } else {
                            accountAccessor = new I1.i0_2(binder,
                                    "com.google.android.gms.common.internal.IAccountAccessor", 1);
                        }
                    }
                    H1.Z_2 apiCallback = (H1.Z_2) callback;
                    Set scopes;
                    // Both the accessor and coordinator.s must be non-null. They are stored on the
                    // callback, and o is called now only when its flag e is set.
                    if (accountAccessor != null && (scopes = coordinator.s) != null) {
                        apiCallback.c = accountAccessor;
                        apiCallback.d = scopes;
                        if (apiCallback.e) {
                            apiCallback.a.o(accountAccessor, scopes);
                        }
                    } else {
                        // A missing accessor or missing scopes is logged and reported as a result
                        // built from code 4.
                        Log.wtf("GoogleApiManager", "Received null response from onSignInSuccess", new Exception());
                        apiCallback.b(new F1.b_2(4));
                    }
                } else {
                    ((H1.Z_2) coordinator.v).b(result);
                }
                // Every path except the inner-failure return reaches this call, and that return
                // makes its own, so u.q() runs exactly once per response.
                coordinator.u.q();
                return;
            }
            case 7: {
                // The callback s is optional; when it is null, the typeface in second is dropped.
                D.g_2.e_2 callback = ((E.h.a_2) this.first).s;
                if (callback != null) {
                    callback.c((Typeface) this.second);
                }
                return;
            }
            case 8:
                // Each exception that stopScan can raise here is logged with its own message and
                // swallowed, so this case always returns normally.
                try {
                    ((BluetoothLeScanner) this.first).stopScan((ScanCallback) this.second);
                } catch (IllegalStateException e) {
                    W2.b_2.B("CycledLeScannerForLollipop", "Cannot stop scan. Bluetooth may be turned off.");
                } catch (NullPointerException e) {
                    W2.b_2.m(e, "CycledLeScannerForLollipop", "Cannot stop scan. Unexpected NPE.");
                } catch (SecurityException e) {
                    W2.b_2.n("CycledLeScannerForLollipop", "Cannot stop scan.  Security Exception", e);
                }
                return;
            case 9: {
                ((e2.H0_2) this.first).e();
                // After e() on first, if L0_2.a() is true, this same runnable is passed to l().s,
                // so the branch can run again later. Otherwise stored value c is cleared, and c()
                // runs only when c was non-zero.
                if (e2.L0_2.a()) {
                    ((e2.H0_2) this.first).l().s(this);
                } else {
                    // c is read before it is zeroed so the test uses the old value: c = 5000 gives
                    // scheduled true, c becomes 0 and c() is called; c = 0 calls nothing.
                    boolean scheduled = ((e2.n_2) this.second).c != 0L;
                    ((e2.n_2) this.second).c = 0L;
                    if (scheduled) {
                        ((e2.n_2) this.second).c();
                    }
                }
                return;
            }
            case 10: {
                // Walks from the referrer in second through its owner p to the instance a, whose
                // scheduler j and log i are used below.
                e2.j0_2 referrer = (e2.j0_2) this.second;
                e2.k0_2 owner = referrer.p;
                e2.x0_2 scion = owner.a;
                e2.r0_2 scheduler = scion.j;
                e2.x0_2.g(scheduler);
                scheduler.h();
                com.google.android.gms.internal.measurement.L_2 service = (com.google.android.gms.internal.measurement.L_2) this.first;
                e2.U_2 log = scion.i;
                // With a service, a bundle holding the referrer's o under package_name is sent
                // through o(bundle); a null reply and any exception are only logged.
                if (service != null) {
                    Bundle bundle = new Bundle();
                    bundle.putString("package_name", referrer.o);
                    try {
                        if (service.o(bundle) == null) {
                            e2.x0_2.g(log);
                            log.f.b("Install Referrer Service returned a null response");
                        }
                    } catch (Exception e) {
                        e2.x0_2.g(log);
                        String message = e.getMessage();
                        log.f.a(message, "Exception occurred while retrieving the Install Referrer");
                    }
                } else {
                    // Without a service, the call is skipped and only a warning is logged.
                    e2.x0_2.g(log);
                    log.i.b("Attempting to use Install Referrer Service while it is not initialized");
                }
                e2.r0_2 ownerScheduler = owner.a.j;
                e2.x0_2.g(ownerScheduler);
                ownerScheduler.h();
                // Every path through this case ends here after h() on the owner's scheduler, so
                // run() never returns normally for kind 10 and the caller receives this exception.
                throw new IllegalStateException("Unexpected call on client side");
            }
            case 11: {
                // Start-up for the instance in second, using the config in first. h() is called on
                // the scheduler first; then components v, w, t and u are built and assigned to
                // scion before any of them is guarded and started, so the later steps reach them
                // through scion.
                e2.x0_2 scion = (e2.x0_2) this.second;
                e2.r0_2 scheduler = scion.j;
                e2.x0_2.g(scheduler);
                scheduler.h();
                e2.q_2 componentV = new e2.q_2(scion);
                componentV.k();
                scion.v = componentV;
                e2.N0_2 config = (e2.N0_2) this.first;
                long configValue = config.f;
                e2.O_2 appIdentity = new e2.O_2(scion);
                // appIdentity starts with o = 0 and p = null and takes h from config.f before o()
                // runs.
                appIdentity.o = 0L;
                appIdentity.p = null;
                appIdentity.h = configValue;
                appIdentity.o();
                scion.w = appIdentity;
                e2.N_2 componentT = new e2.N_2(scion);
                componentT.o();
                scion.t = componentT;
                e2.l1 serviceClient = new e2.l1(scion);
                serviceClient.o();
                scion.u = serviceClient;
                X1_2 utils = scion.l;
                // utils, persisted and identity are each guarded by their own flag b: a second
                // start throws Can't initialize twice, and a first start bumps a.G once and then
                // sets b.
                if (utils.b) {
                    throw new IllegalStateException("Can't initialize twice");
                }
                utils.b0();
                utils.a.G.incrementAndGet();
                utils.b = true;
                e2.d0_2 persisted = scion.h;
                if (persisted.b) {
                    throw new IllegalStateException("Can't initialize twice");
                }
                persisted.q();
                persisted.a.G.incrementAndGet();
                persisted.b = true;
                e2.O_2 identity = scion.w;
                if (identity.b) {
                    throw new IllegalStateException("Can't initialize twice");
                }
                identity.t();
                identity.a.G.incrementAndGet();
                identity.b = true;
                e2.U_2 log = scion.i;
                e2.x0_2.g(log);
                Long version = 97001L;
                e2.W_2 infoLog = log.l;
                infoLog.a(version, "App measurement initialized, version");
                e2.x0_2.g(log);
                infoLog.b("To enable debug logging run: adb shell setprop log.tag.FA VERBOSE");
                // The faster-debug tip is printed only when scion.b is empty; l0 decides from
                // appName and settings.c which of the two messages fits.
                String appName = appIdentity.q();
                boolean empty = TextUtils.isEmpty(scion.b);
                e2.e_2 settings = scion.g;
                if (empty) {
                    if (utils.l0(appName, settings.c)) {
                        e2.x0_2.g(log);
                        infoLog.b("Faster debug mode event logging enabled. To disable, run:\n  adb shell setprop debug.firebase.analytics.app .none.");
                    } else {
                        e2.x0_2.g(log);
                        infoLog.b("To enable faster debug mode event logging run:\n  adb shell setprop debug.firebase.analytics.app "
                                + appName);
                    }
                }
                e2.x0_2.g(log);
                log.m.b("Debug-level message logging enabled");
                // scion.E is compared with the count in G; for example, E = 6 against 5 increments
                // logs both numbers, but start-up still goes on and sets x to true.
                int expected = scion.E;
                AtomicInteger initCount = scion.G;
                if (expected != initCount.get()) {
                    e2.x0_2.g(log);
                    Integer expectedCount = scion.E;
                    Integer actualCount = initCount.get();
                    log.f.c("Not all components initialized", expectedCount, actualCount);
                }
                scion.x = true;
                com.google.android.gms.internal.measurement.j0_2 parameters = config.g;
                e2.r0_2 scheduler2 = scion.j;
                e2.x0_2.g(scheduler2);
                scheduler2.h();
                Y4_2.a();
                // When flag z0 is on and utils.q0() is 1, a receiver for the trigger action is
                // registered; SDK 33 and up use a different helper, and both pass the same
                // trailing 2.
                if (settings.u(null, e2.z_2.z0)) {
                    e2.x0_2.f(utils);
                    utils.h();
                    if (utils.q0() == 1L) {
                        utils.h();
                        IntentFilter filter = new IntentFilter();
                        filter.addAction("com.google.android.gms.measurement.TRIGGERS_AVAILABLE");
                        e2.x0_2 utilsScion = utils.a;
                        b2_2 receiver = new b2_2(utilsScion);
                        Context context = utilsScion.a;
                        if (Build.VERSION.SDK_INT >= 33) {
                            B.a_2.e_2.a(context, receiver, filter, null, null, 2);
                        } else {
                            B.a_2.d_2.a(context, receiver, filter, null, null, 2);
                        }
                        utils.i().m.b("Registered app receiver");
                    }
                }
                e2.x0_2.f(persisted);
                // consent starts as the stored value; the block below may replace it with a
                // default from manifest settings, at source -10, or from the launch bundle, at
                // source 30.
                e2.J0_2 consent = persisted.v();
                W3_2.a();
                e2.J0_2.a_2 analyticsStorage = e2.J0_2.a_2.ANALYTICS_STORAGE;
                e2.I0_2 uninitialized = e2.I0_2.UNINITIALIZED;
                e2.J_2<Boolean> consentFlag = e2.z_2.P0;
                // Flag P0 picks the settings reader: q returns a three-state value compared
                // against UNINITIALIZED, while s returns a Boolean that is null when the key is
                // unset.
                boolean useManifestSettings = settings.u(null, consentFlag);
                long timestamp = scion.H;
                e2.P0_2 api = scion.p;
                int consentSource = consent.b;
                e2.J0_2 defaultConsent;
                if (useManifestSettings) {
                    e2.I0_2 adStorage = settings.q("google_analytics_default_allow_ad_storage", false);
                    e2.I0_2 analyticsSetting = settings.q("google_analytics_default_allow_analytics_storage", false);
                    // Manifest defaults win when either entry is set and persisted.o(-10) allows
                    // it; with ad storage set and analytics unset, the map still holds both
                    // entries, one of them UNINITIALIZED.
                    if ((adStorage != uninitialized || analyticsSetting != uninitialized) && persisted.o(-10)) {
                        EnumMap map = new EnumMap<>(e2.J0_2.a_2.class);
                        map.put(e2.J0_2.a_2.AD_STORAGE, adStorage);
                        map.put(analyticsStorage, analyticsSetting);
                        defaultConsent = new e2.J0_2(map, -10);
                    } else if (!TextUtils.isEmpty(scion.o().r())
                            && (consentSource == 0 || consentSource == 30 || consentSource == 10
                                    || consentSource == 30 || consentSource == 30 || consentSource == 40)) {
                        // Reached when an app id exists and the stored source is 0, 10, 30 or 40:
                        // a consent with no values at source -10 is applied at once, and
                        // defaultConsent stays null so it is not applied again below.
                        e2.x0_2.d(api);
                        api.v(new e2.J0_2(null, null, -10), timestamp, false);
                        defaultConsent = null;
                    } else {
                        Bundle bundle;
                        // Bundle defaults need no app id, a non-null parameters bundle,
                        // persisted.o(30) and a parsed consent whose q() is true. The assignment
                        // inside the condition sets defaultConsent, and any failing test resets it
                        // to null.
                        if (!TextUtils.isEmpty(scion.o().r()) || parameters == null || (bundle = parameters.u) == null
                                || !persisted.o(30) || !(defaultConsent = e2.J0_2.d(30, bundle)).q()) {
                            defaultConsent = null;
                        }
                    }
                } else {
                    // The Boolean path repeats the three-state branch above, with null meaning the
                    // key is absent.
                    Boolean adStorageAllowed = settings.s("google_analytics_default_allow_ad_storage");
                    Boolean analyticsStorageAllowed = settings.s("google_analytics_default_allow_analytics_storage");
                    if ((adStorageAllowed != null || analyticsStorageAllowed != null) && persisted.o(-10)) {
                        defaultConsent = new e2.J0_2(adStorageAllowed, analyticsStorageAllowed, -10);
                    } else if (!TextUtils.isEmpty(scion.o().r())
                            && (consentSource == 0 || consentSource == 30 || consentSource == 10
                                    || consentSource == 30 || consentSource == 30 || consentSource == 40)) {
                        e2.x0_2.d(api);
                        api.v(new e2.J0_2(null, null, -10), timestamp, false);
                        defaultConsent = null;
                    } else {
                        Bundle bundle;
                        if (!TextUtils.isEmpty(scion.o().r()) || parameters == null || (bundle = parameters.u) == null
                                || !persisted.o(30) || !(defaultConsent = e2.J0_2.d(30, bundle)).q()) {
                            defaultConsent = null;
                        }
                    }
                }
                // Only a non-null default is applied, with flag S0 as the last argument, and it
                // then replaces consent for the u() call below.
                if (defaultConsent != null) {
                    e2.x0_2.d(api);
                    api.v(defaultConsent, timestamp, settings.u(null, e2.z_2.S0));
                    consent = defaultConsent;
                }
                e2.x0_2.d(api);
                api.u(consent);
                persisted.h();
                // dmaSource is field a of the setting parsed from stored dma_consent_settings,
                // which is passed as null when nothing is stored.
                int dmaSource = e2.p_2.b(persisted.t().getString("dma_consent_settings", null)).a;
                W3_2.a();
                consentDefaults: {
                    // The ad-user-data default follows the same manifest rules, gated by
                    // J0_2.h(-10, dmaSource); once it is applied, break consentDefaults skips the
                    // app-id and bundle fallbacks.
                    if (settings.u(null, consentFlag)) {
                        e2.I0_2 adPersonalization = settings
                                .q("google_analytics_default_allow_ad_personalization_signals", true);
                        // Ad personalization from the manifest is only logged here, not applied.
                        if (adPersonalization != uninitialized) {
                            e2.x0_2.g(log);
                            log.n.a(adPersonalization, "Default ad personalization consent from Manifest");
                        }
                        e2.I0_2 adUserData = settings.q("google_analytics_default_allow_ad_user_data", true);
                        if (adUserData != uninitialized && e2.J0_2.h(-10, dmaSource)) {
                            e2.x0_2.d(api);
                            EnumMap map = new EnumMap<>(e2.J0_2.a_2.class);
                            map.put(e2.J0_2.a_2.AD_USER_DATA, adUserData);
                            api.t(new e2.p_2(map, -10, null, null), settings.u(null, e2.z_2.S0));
                            break consentDefaults;
                        }
                    } else {
                        Boolean adUserDataAllowed = settings.s("google_analytics_default_allow_ad_user_data");
                        if (adUserDataAllowed != null && e2.J0_2.h(-10, dmaSource)) {
                            e2.x0_2.d(api);
                            api.t(new e2.p_2(adUserDataAllowed, -10, null, null), settings.u(null, e2.z_2.S0));
                            break consentDefaults;
                        }
                    }
                    // With an app id and a stored DMA source of 0 or 30, an empty DMA setting at
                    // source -10 is applied instead.
                    if (!TextUtils.isEmpty(scion.o().r()) && (dmaSource == 0 || dmaSource == 30)) {
                        e2.x0_2.d(api);
                        api.t(new e2.p_2((Boolean) null, -10, (Boolean) null, (String) null),
                                settings.u(null, e2.z_2.S0));
                    } else {
                        dmaFromBundle: {
                            if (TextUtils.isEmpty(scion.o().r()) && parameters != null) {
                                Bundle bundle = parameters.u;
                                if (bundle != null && e2.J0_2.h(30, dmaSource)) {
                                    e2.p_2 dmaConsent = e2.p_2.a(30, bundle);
                                    Iterator<e2.I0_2> iterator = dmaConsent.e.values().iterator();
                                    // Only apply when at least one value is set.
                                    do {
                                        // Running out of values means every one seen was
                                        // UNINITIALIZED, so the block is left without applying;
                                        // the first other value ends the loop and falls through to
                                        // t().
                                        if (!iterator.hasNext()) {
                                            break dmaFromBundle;
                                        }
                                    } while (iterator.next() == uninitialized);
                                    e2.x0_2.d(api);
                                    api.t(dmaConsent, settings.u(null, e2.z_2.S0));
                                }
                            }
                        }
                        // Apart from the DMA step, allow_personalized_ads is set from the bundle
                        // when no app id exists and persisted.n holds no value yet; c(bundle)
                        // returning null leaves it unset.
                        if (TextUtils.isEmpty(scion.o().r()) && parameters != null) {
                            Bundle bundle = parameters.u;
                            if (bundle != null && persisted.n.a() == null) {
                                Boolean personalizedAds = e2.p_2.c(bundle);
                                if (personalizedAds != null) {
                                    e2.x0_2.d(api);
                                    String value = personalizedAds.toString();
                                    api.C(parameters.s, "allow_personalized_ads", value, false);
                                }
                            }
                        }
                    }
                }
                // A missing TCF flag counts as enabled; only an explicit false skips registering
                // the listener.
                Boolean tcfEnabled = settings.s("google_analytics_tcf_data_enabled");
                if (tcfEnabled == null || tcfEnabled) {
                    e2.x0_2.g(log);
                    log.m.b("TCF client enabled.");
                    e2.x0_2.d(api);
                    api.h();
                    api.i().m.b("Register tcfPrefChangeListener.");
                    // The listener and its companion t are created only on the first pass and
                    // reused afterwards, so every registration uses the same object.
                    if (api.s == null) {
                        e2.x0_2 apiScion = api.a;
                        api.t = new e2.X0_2(api, apiScion, 1);
                        e2.V0_2 listener = new e2.V0_2();
                        listener.o = api;
                        api.s = listener;
                    }
                    api.f().s().registerOnSharedPreferenceChangeListener(api.s);
                    e2.x0_2.d(api);
                    api.J();
                }
                e2.h0_2 firstOpen = persisted.g;
                // First open is written only while its stored value is 0, so the timestamp H from
                // the earliest start is kept.
                if (firstOpen.a() == 0L) {
                    e2.x0_2.g(log);
                    Long firstOpenTime = timestamp;
                    log.n.a(firstOpenTime, "Persisting first open");
                    firstOpen.b(timestamp);
                }
                e2.x0_2.d(api);
                c2_2 tracker = api.p;
                // When the tracker reports both b() and c(), the x value in the tracker's prefs is
                // cleared.
                if (tracker.b() && tracker.c()) {
                    e2.d0_2 trackerPrefs = tracker.a.h;
                    e2.x0_2.f(trackerPrefs);
                    trackerPrefs.x.b(null);
                }
                setup: {
                    // The else branch, taken when scion.j() is true, does the real setup;
                    // otherwise, if h() is true, only missing permissions and components are
                    // logged.
                    if (!scion.j()) {
                        if (scion.h()) {
                            e2.x0_2.f(utils);
                            if (!utils.m0("android.permission.INTERNET")) {
                                e2.x0_2.g(log);
                                log.f.b("App is missing INTERNET permission");
                            }
                            if (!utils.m0("android.permission.ACCESS_NETWORK_STATE")) {
                                e2.x0_2.g(log);
                                log.f.b("App is missing ACCESS_NETWORK_STATE permission");
                            }
                            Context appContext = scion.a;
                            // Receiver and service registration is checked only when c() on
                            // O1.c_2.a(context) is false and settings.y() is false.
                            if (!O1.c_2.a(appContext).c() && !settings.y()) {
                                if (!X1_2.P(appContext)) {
                                    e2.x0_2.g(log);
                                    log.f.b("AppMeasurementReceiver not registered/enabled");
                                }
                                if (!X1_2.j0(appContext)) {
                                    e2.x0_2.g(log);
                                    log.f.b("AppMeasurementService not registered/enabled");
                                }
                            }
                            e2.x0_2.g(log);
                            log.f.b("Uploading is not possible. App measurement disabled");
                        }
                    } else {
                        boolean noAppId = TextUtils.isEmpty(scion.o().r());
                        e2.i0_2 pendingValue = persisted.h;
                        // With no app id and no m value there is nothing to compare, so the stored
                        // ids are left as they are.
                        appIdCheck: {
                            if (noAppId) {
                                e2.O_2 currentIdentity = scion.o();
                                currentIdentity.n();
                                if (TextUtils.isEmpty(currentIdentity.m)) {
                                    break appIdCheck;
                                }
                            }
                            scion.s();
                            String appId = scion.o().r();
                            persisted.h();
                            String storedAppId = persisted.t().getString("gmp_app_id", null);
                            e2.O_2 currentIdentity = scion.o();
                            currentIdentity.n();
                            String adMobId = currentIdentity.m;
                            persisted.h();
                            // W compares the current app id and m with the stored pair. On a
                            // change, the prefs are wiped, related stores are reset and first open
                            // is rewritten.
                            if (X1_2.W(appId, storedAppId, adMobId, persisted.t().getString("admob_app_id", null))) {
                                e2.x0_2.g(log);
                                log.l.b("Rechecking which service to use due to a GMP App Id change");
                                persisted.h();
                                persisted.h();
                                Boolean measurementEnabled;
                                // The contains check keeps an absent measurement_enabled absent
                                // after the wipe instead of writing back the default true.
                                if (persisted.t().contains("measurement_enabled")) {
                                    measurementEnabled = persisted.t().getBoolean("measurement_enabled", true);
                                } else {
                                    measurementEnabled = null;
                                }
                                SharedPreferences.Editor editor = persisted.t().edit();
                                editor.clear();
                                editor.apply();
                                if (measurementEnabled != null) {
                                    persisted.h();
                                    SharedPreferences.Editor editor2 = persisted.t().edit();
                                    editor2.putBoolean("measurement_enabled", measurementEnabled);
                                    editor2.apply();
                                }
                                scion.p().s();
                                scion.u.w();
                                scion.u.v();
                                // After the wipe, first open takes this start's timestamp and
                                // pendingValue is cleared.
                                firstOpen.b(timestamp);
                                pendingValue.b(null);
                            }
                            // On this path the current ids are stored every time, so the next
                            // start compares against them.
                            String newAppId = scion.o().r();
                            persisted.h();
                            SharedPreferences.Editor editor = persisted.t().edit();
                            editor.putString("gmp_app_id", newAppId);
                            editor.apply();
                            e2.O_2 updatedIdentity = scion.o();
                            updatedIdentity.n();
                            String newAdMobId = updatedIdentity.m;
                            persisted.h();
                            SharedPreferences.Editor editor2 = persisted.t().edit();
                            editor2.putString("admob_app_id", newAdMobId);
                            editor2.apply();
                        }
                        // Without analytics storage consent, the pending value is cleared before N
                        // reads it.
                        if (!persisted.v().i(analyticsStorage)) {
                            pendingValue.b(null);
                        }
                        e2.x0_2.d(api);
                        api.N(pendingValue.a());
                        e2.x0_2.f(utils);
                        boolean hasRemoteConfig = false;
                        // The remote config class is looked up by name; ClassNotFoundException
                        // just leaves hasRemoteConfig false.
                        try {
                            utils.a.a.getClassLoader()
                                    .loadClass("com.google.firebase.remoteconfig.FirebaseRemoteConfig");
                            hasRemoteConfig = true;
                        } catch (ClassNotFoundException e) {
                        }
                        // Without that class, any stored rollouts value is cleared and a warning
                        // is logged.
                        if (!hasRemoteConfig) {
                            e2.i0_2 rollouts = persisted.w;
                            if (!TextUtils.isEmpty(rollouts.a())) {
                                e2.x0_2.g(log);
                                log.i.b("Remote config removed with active feature rollouts");
                                rollouts.b(null);
                            }
                        }
                        if (TextUtils.isEmpty(scion.o().r())) {
                            e2.O_2 currentIdentity = scion.o();
                            currentIdentity.n();
                            if (TextUtils.isEmpty(currentIdentity.m)) {
                                break setup;
                            }
                        }
                        boolean enabled = scion.h();
                        SharedPreferences sharedPrefs = persisted.c;
                        // persisted.r(!enabled) runs only when prefs c is null or lacks
                        // deferred_analytics_collection, and collection is not explicitly
                        // deactivated.
                        if (sharedPrefs == null || !sharedPrefs.contains("deferred_analytics_collection")) {
                            Boolean deactivated = settings.s("firebase_analytics_collection_deactivated");
                            if (!(deactivated != null && deactivated)) {
                                persisted.r(!enabled);
                            }
                        }
                        if (enabled) {
                            e2.x0_2.d(api);
                            api.G();
                        }
                        A1_2 sessionHelper = scion.k;
                        e2.x0_2.d(sessionHelper);
                        sessionHelper.e.a();
                        // The service client's t() receives a fresh empty AtomicReference; then an
                        // E1.l_2 task carrying appInfo and persisted.z's bundle is handed to s().
                        scion.r().t(new AtomicReference<>());
                        e2.l1 client = scion.r();
                        Bundle bundle = persisted.z.a();
                        client.h();
                        client.n();
                        a2_2 appInfo = client.C(false);
                        client.s(new E1.l_2(client, appInfo, bundle, 10));
                    }
                }
                Y4_2.a();
                // The same z0 and q0() test as the receiver registration; when it holds, a w0_2
                // task bound to api runs on a new thread.
                if (settings.u(null, e2.z_2.z0)) {
                    e2.x0_2.f(utils);
                    utils.h();
                    if (utils.q0() == 1L) {
                        e2.x0_2.d(api);
                        e2.w0_2 triggerTask = new e2.w0_2(0);
                        triggerTask.p = api;
                        new Thread(triggerTask).start();
                    }
                }
                // p is set true as the last step of every start that does not throw, whichever
                // setup branch ran.
                persisted.p.a(true);
                return;
            }
            case 12: {
                e2.A0_2 service = (e2.A0_2) this.second;
                // After Y(), the value from conditional.q.b() picks the action: null calls q,
                // non-null calls H. Both read package name o and skip the call when K finds no app
                // info.
                service.o.Y();
                e2.d_2 conditional = (e2.d_2) this.first;
                Object value = conditional.q.b();
                Q1_2 manager = service.o;
                if (value == null) {
                    String packageName = conditional.o;
                    I1.m_2.j(packageName);
                    a2_2 appInfo = manager.K(packageName);
                    if (appInfo != null) {
                        manager.q(conditional, appInfo);
                    }
                } else {
                    String packageName = conditional.o;
                    I1.m_2.j(packageName);
                    a2_2 appInfo = manager.K(packageName);
                    if (appInfo != null) {
                        manager.H(conditional, appInfo);
                    }
                }
                return;
            }
            case 13: {
                e2.P0_2 api = (e2.P0_2) this.first;
                api.h();
                // Runs only on SDK 30 and up. A trigger is skipped when the array already holds a
                // value at key q that is at least p: with 100 stored, p = 90 is skipped and p =
                // 120 is added. K() runs afterwards even if nothing was added.
                if (Build.VERSION.SDK_INT >= 30) {
                    SparseArray<Long> array = api.f().u();
                    for (K1_2 trigger : (List<K1_2>) this.second) {
                        if (array.contains(trigger.q) && array.get(trigger.q).longValue() >= trigger.p) {
                            continue;
                        }
                        api.F().add(trigger);
                    }
                    api.K();
                }
                return;
            }
            case 14: {
                e2.x0_2 scion = ((e2.P0_2) this.first).a;
                e2.O_2 identity = scion.o();
                String previous = identity.p;
                String value = (String) this.second;
                // changed is true only when an earlier non-null value differs: going from null to
                // "x" or from "x" to "x" skips s(), while "x" to "y" calls it.
                boolean changed = previous != null && !previous.equals(value);
                identity.p = value;
                if (changed) {
                    scion.o().s();
                }
                return;
            }
            case 15: {
                e2.P0_2 api = (e2.P0_2) this.second;
                e2.y0_2 component = api.m();
                Long sessionId;
                // A session id is returned only with analytics storage consent, when p(now) is
                // false and the stored r value is non-zero; in every other case the receiver gets
                // null.
                if (!component.f().v().i(e2.J0_2.a_2.ANALYTICS_STORAGE)) {
                    component.i().k.b("Analytics storage consent denied; will not get session id");
                    sessionId = null;
                } else {
                    e2.d0_2 persisted = component.f();
                    if (!persisted.p(System.currentTimeMillis()) && component.f().r.a() != 0L) {
                        sessionId = component.f().r.a();
                    } else {
                        sessionId = null;
                    }
                }
                e2.x0_2 scion = api.a;
                com.google.android.gms.internal.measurement.b0_2 receiver = (com.google.android.gms.internal.measurement.b0_2) this.first;
                // A found id is delivered through utils.E; otherwise receiver.o(null) is called,
                // and a RemoteException from it is logged.
                if (sessionId != null) {
                    X1_2 utils = scion.l;
                    e2.x0_2.f(utils);
                    utils.E(receiver, sessionId);
                } else {
                    try {
                        if (false) {
                            throw (RemoteException) null;
                        }
                        receiver.o(null);
                    } catch (RemoteException e) {
                        e2.U_2 log = scion.i;
                        e2.x0_2.g(log);
                        log.f.a(e, "getSessionId failed with exception");
                    }
                }
                return;
            }
            case 16: {
                e2.y0_2 component = (e2.P0_2) this.second;
                e2.d0_2 persisted = component.f();
                persisted.h();
                persisted.h();
                e2.p_2 stored = e2.p_2.b(persisted.t().getString("dma_consent_settings", null));
                e2.p_2 proposed = (e2.p_2) this.first;
                // J0_2.h compares the proposed source a with the stored one; only an accepted
                // proposal is saved as string b and pushed to the client, and a rejected one is
                // logged with its source.
                if (e2.J0_2.h(proposed.a, stored.a)) {
                    SharedPreferences.Editor editor = persisted.t().edit();
                    editor.putString("dma_consent_settings", proposed.b);
                    editor.apply();
                    component.i().n.a(proposed, "Setting DMA consent(FE)");
                    e2.x0_2 scion = component.a;
                    e2.l1 client = scion.r();
                    client.h();
                    client.n();
                    // When z() is false or o0() is at least 241200, an m1 task is queued on the
                    // client; otherwise u(false) is called.
                    if (!client.z() || client.g().o0() >= 241200) {
                        e2.l1 client2 = scion.r();
                        client2.h();
                        client2.n();
                        e2.m1 task = new e2.m1(0);
                        task.p = client2;
                        client2.s(task);
                    } else {
                        scion.r().u(false);
                    }
                } else {
                    e2.U_2 log = component.i();
                    Integer source = proposed.a;
                    log.l.a(source, "Lower precedence consent source ignored, proposed source");
                }
                return;
            }
            case 17:
                ((e2.P0_2) this.second).y((Boolean) this.first, true);
                return;
            case 18: {
                e2.l1 client = (e2.l1) this.second;
                e2.K_2 service = client.d;
                // A null service d means no connection, so only a failure is logged. A null screen
                // sends 0 and nulls with the package name; otherwise its c, a and b are sent in
                // that order.
                if (service == null) {
                    client.i().f.b("Failed to send current screen to service");
                } else {
                    try {
                        if (false) {
                            throw (RemoteException) null;
                        }
                        e2.i1_2 screen = (e2.i1_2) this.first;
                        if (screen == null) {
                            service.M0(0L, null, null, client.a.a.getPackageName());
                        } else {
                            service.M0(screen.c, screen.a, screen.b, client.a.a.getPackageName());
                        }
                        // B() runs only after M0 returns without throwing.
                        client.B();
                    } catch (RemoteException e) {
                        client.i().f.a(e, "Failed to send current screen to the service");
                    }
                }
                return;
            }
            case 19: {
                e2.l1 client = ((v1_2) this.second).q;
                client.h();
                // Acts only while d is still set, so a repeated disconnect does nothing; d is
                // cleared before v() runs.
                if (client.d != null) {
                    client.d = null;
                    client.i().n.a((ComponentName) this.first, "Disconnected from device MeasurementService");
                    client.h();
                    client.v();
                }
                return;
            }
            case 20: {
                Q1_2 manager = (Q1_2) this.first;
                manager.Y();
                manager.l().h();
                // The list p is created on first use; the runnable in second is appended after Y()
                // and l().h(), and a0() runs after each add.
                if (manager.p == null) {
                    manager.p = new ArrayList<>();
                }
                manager.p.add((Runnable) this.second);
                manager.a0();
                return;
            }
            case 21:
                ((i5.b_2) this.first).l((Drawable) this.second);
                return;
            case 22:
                completeTask();
                return;
            case 23:
                runContinuation();
                return;
            case 24:
                notifyCompleteListener();
                return;
            case 25:
                notifyFailureListener();
                return;
            case 26:
                notifySuccessListener();
                return;
            case 27:
                runSuccessContinuation();
                return;
            case 28:
                runCallable();
                return;
            // Any kind outside 0 to 28 lands here, casting second and first for j3.s_2.a.
            default:
                j3.s_2.a((j3.s_2) this.second, (q3.g_2) this.first);
                return;
        }
    }
}
