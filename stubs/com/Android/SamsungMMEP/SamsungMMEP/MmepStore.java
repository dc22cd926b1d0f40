package com.Android.SamsungMMEP.SamsungMMEP;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the "SamsungMMEP" companion app behind MmepApnService (no registry serves it): it keeps what
 * it is told and answers from it.
 * - getHandle() hands out the companion's one policy handle; create...() and add...() calls that
 *   return a number hand out new ids.
 * - set/enable/disable/activate calls store their value (the last argument, true or false) under the rest of
 *   the name and the other arguments; is/get/has calls with the same rest of name and arguments read it back
 *   (setCameraAllowed(h, false) then isCameraAllowed(h) is false; activateAdmin() then isAdminActive() is true).
 * - Any other call with arguments besides the handle stores its last argument under its own name; one with no
 *   such argument reads what was stored under its own name. A test can store an answer with put().
 * - Accounts are kept by what finds them again (see accounts()).
 * - A write is accepted (boolean true); what was never told reads as false, 0, an empty list or null.
 * Every call is logged in calls().
 */
public class MmepStore implements InvocationHandler {
    private final Map<String, Object> values = new HashMap<String, Object>();
    private final Map<String, Long> accountIds = new HashMap<String, Long>();
    private final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
    private int nextId = 1;
    private final MmepApnService service = (MmepApnService) Proxy.newProxyInstance(
            MmepApnService.class.getClassLoader(), new Class<?>[] { MmepApnService.class }, this);

    MmepApnService service() {
        return service;
    }

    /** Stores the answer that a read named name (or the same rest of name) gives for these arguments. */
    public synchronized void put(String name, Object value, Object... args) {
        values.put(key(stem(name), args), value);
    }

    public synchronized Object get(String name, Object... args) {
        return values.get(key(stem(name), args));
    }

    /** The calls made so far, as name(arguments). */
    public List<String> calls() {
        return new ArrayList<String>(calls);
    }

    @Override
    public synchronized Object invoke(Object proxy, Method method, Object[] args) {
        String name = method.getName();
        Object[] a = args == null ? new Object[0] : args;
        if (method.getDeclaringClass() == Object.class) {
            if (name.equals("equals")) return proxy == a[0];
            if (name.equals("hashCode")) return System.identityHashCode(proxy);
            return "MmepStore" + values;
        }
        calls.add(name + Arrays.deepToString(a));
        Class<?> ret = method.getReturnType();
        Object account = accounts(name, a);
        if (account != null) {
            return account;
        }
        if (name.equals("getHandle") && values.containsKey(key(name, a))) {
            return values.get(key(name, a));
        }
        if (name.equals("getHandle") || name.startsWith("create")
                || (name.startsWith("add") && (ret == int.class || ret == long.class))) {
            int id = nextId++;
            values.put(key(name, a), id);
            return ret == long.class ? (Object) (long) id : (Object) id;
        }
        if (name.startsWith("set") || name.startsWith("store") || name.startsWith("enable")
                || name.startsWith("disable") || name.startsWith("activate")) {
            Object value;
            Object[] keyArgs;
            if (name.startsWith("set") || name.startsWith("store")) {
                value = a.length > 0 ? a[a.length - 1] : null;
                keyArgs = a.length > 0 ? Arrays.copyOf(a, a.length - 1) : a;
            } else {
                value = !name.startsWith("disable");
                keyArgs = a;
            }
            values.put(key(stem(name), keyArgs), value);
            return written(ret);
        }
        if (name.startsWith("is") || name.startsWith("get") || name.startsWith("has") || a.length <= 1) {
            return read(ret, values.get(key(stem(name), a)));
        }
        values.put(key(name, Arrays.copyOf(a, a.length - 1)), a[a.length - 1]);
        return written(ret);
    }

    /**
     * The accounts the companion creates: Exchange accounts (addAccount with 19 arguments,
     * addAccountWithDetails) are found by domain, user and server (queryId) and deleted by id
     * (isActive(handle, id)); e-mail accounts (addAccount with 20 arguments) are found by address,
     * incoming server and incoming protocol (getAccountId) and deleted by id (deleteAccount).
     * An account that is not there has id -1. Null when the call is no account call.
     */
    private Object accounts(String name, Object[] a) {
        if ((name.equals("addAccount") && a.length == 19) || name.equals("addAccountWithDetails")) {
            return addAccount("eas|" + a[4] + "|" + a[3] + "|" + a[13]);
        }
        if (name.equals("addAccount") && a.length == 20) {
            return addAccount("email|" + a[1] + "|" + a[3] + "|" + a[2]);
        }
        if (name.equals("queryId") && a.length == 4) {
            return findAccount("eas|" + a[1] + "|" + a[2] + "|" + a[3]);
        }
        if (name.equals("getAccountId") && a.length == 4) {
            return findAccount("email|" + a[1] + "|" + a[2] + "|" + a[3]);
        }
        if ((name.equals("isActive") || name.equals("deleteAccount")) && a.length == 2 && a[1] instanceof Long) {
            return accountIds.values().remove(a[1]);
        }
        return null;
    }

    private Object addAccount(String accountKey) {
        if (accountIds.containsKey(accountKey)) {
            return -1L;
        }
        long id = nextId++;
        accountIds.put(accountKey, id);
        return id;
    }

    private Object findAccount(String accountKey) {
        Long id = accountIds.get(accountKey);
        return id == null ? -1L : id;
    }

    private static Object written(Class<?> ret) {
        return ret == boolean.class ? Boolean.TRUE : read(ret, null);
    }

    private static Object read(Class<?> ret, Object v) {
        if (v == null && ret == List.class) return new ArrayList<Object>();
        if (v != null || !ret.isPrimitive()) return v;
        if (ret == boolean.class) return Boolean.FALSE;
        if (ret == long.class) return 0L;
        if (ret == void.class) return null;
        return 0;
    }

    /** The name without its verb: setCameraAllowed, isCameraAllowed -> CameraAllowed; activateAdmin -> AdminActive. */
    private static String stem(String name) {
        if (name.startsWith("activate")) return name.substring(8) + "Active";
        for (String verb : new String[] { "set", "store", "enable", "disable", "is", "get", "has" }) {
            if (name.startsWith(verb) && name.length() > verb.length()
                    && Character.isUpperCase(name.charAt(verb.length()))) {
                return name.substring(verb.length());
            }
        }
        return name;
    }

    private static String key(String stem, Object[] args) {
        return stem + Arrays.deepToString(args);
    }
}
