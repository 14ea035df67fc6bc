/*
 * find picks a method by name and by its number of text arguments, convert turns each word into
 * that parameter's type, and describe prints the fields of SkuDetails and Purchase objects that
 * callbacks receive. The session runs as a Robolectric test so that Android classes work, and main
 * turns the test's result into the exit code.
 */
package com.BelreVik;

import android.app.Activity;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Does Unity's part, with Robolectric as the Android host: sets the activity, creates the
 * plug-in and calls its methods by name, one line of standard input a call
 * ("Purchase coins payload"); a line "SetupCallbacks" hands in callbacks that print what arrives.
 */
public class UnityHostExample {

    public static void main(String[] args) {
        // Robolectric needs its JUnit runner, so the session is run as a test; any exception
        // thrown while running commands fails it, and the process exits with 1.
        boolean ok = JUnitCore.runClasses(Host.class).wasSuccessful();
        System.exit(ok ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Host {

        @Test
        public void run() throws Exception {
            // Sends android.util.Log output, e.g. BIAPSecurity's verification errors, to standard
            // output.
            ShadowLog.stream = System.out;
            UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
            BelreVik plugin = new BelreVik();
            BelreVikCallbacks callbacks = (BelreVikCallbacks) Proxy.newProxyInstance(
                    BelreVikCallbacks.class.getClassLoader(), new Class<?>[] {BelreVikCallbacks.class},
                    (proxy, method, arguments) -> {
                        // A callback without arguments gets null, which is printed as [].
                        System.out.println("callback " + method.getName() + " " + describe(arguments == null ? List.of() : Arrays.asList(arguments)));
                        return null;
                    });
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            for (String line; (line = in.readLine()) != null; ) {
                if (line.isBlank()) {
                    continue;
                }
                // Trimming first keeps leading spaces from producing an empty first word;
                // "Purchase coins payload" gives the name and two text arguments.
                String[] words = line.trim().split("\\s+");
                Method method = find(words[0], words.length - 1);
                if (method == null) {
                    System.out.println("no method " + words[0] + " with " + (words.length - 1) + " argument(s)");
                    continue;
                }
                Class<?>[] types = method.getParameterTypes();
                Object[] values = new Object[types.length];
                // word advances only for parameters that are not callbacks, so SetupCallbacks
                // needs no words and gets the proxy, while each text word fills the next remaining
                // parameter.
                for (int i = 0, word = 1; i < types.length; i++) {
                    values[i] = types[i] == BelreVikCallbacks.class ? callbacks : convert(types[i], words[word++]);
                }
                // Opens access to methods that are not public.
                method.setAccessible(true);
                // For a static PurchasingExtensions method the plugin receiver is ignored.
                Object result = method.invoke(plugin, values);
                if (method.getReturnType() != void.class) {
                    System.out.println(words[0] + " -> " + result);
                }
            }
        }

        /** A method of BelreVik, or a static one of PurchasingExtensions, whose text arguments match. */
        private static Method find(String name, int textArguments) {
            // The first match in getDeclaredMethods order wins, an order Java leaves unspecified;
            // overloads such as RestorePurchases() and RestorePurchases(boolean) differ in their
            // text count, so both can be reached.
            List<Method> methods = new ArrayList<>(Arrays.asList(BelreVik.class.getDeclaredMethods()));
            methods.addAll(Arrays.asList(PurchasingExtensions.class.getDeclaredMethods()));
            for (Method method : methods) {
                List<Class<?>> types = Arrays.asList(method.getParameterTypes());
                long callbackArguments = types.stream().filter(type -> type == BelreVikCallbacks.class).count();
                // Only methods whose every parameter is a callback or one of the types convert
                // handles qualify.
                if (method.getName().equals(name) && types.size() - callbackArguments == textArguments
                        && types.stream().allMatch(type -> type == BelreVikCallbacks.class || type == String.class
                                || type == boolean.class || type == double.class || type == Locale.class)) {
                    return method;
                }
            }
            return null;
        }

        private static Object convert(Class<?> type, String word) {
            // The word null passes null, e.g. "SetLocale null" to return to the device locale.
            if (word.equals("null")) {
                return null;
            }
            if (type == boolean.class) {
                return Boolean.parseBoolean(word);
            }
            if (type == double.class) {
                // A word that is not a number throws NumberFormatException, which ends the
                // session.
                return Double.parseDouble(word);
            }
            // Locale parameters take a language tag such as en-US; every other qualifying type is
            // String.
            return type == Locale.class ? Locale.forLanguageTag(word) : word;
        }

        private static String describe(Object value) {
            if (value instanceof List) {
                List<String> items = new ArrayList<>();
                for (Object item : (List<?>) value) {
                    items.add(describe(item));
                }
                return items.toString();
            }
            if (value instanceof SkuDetails) {
                SkuDetails details = (SkuDetails) value;
                return "SkuDetails(" + details.getSku() + ", " + details.getType() + ")";
            }
            if (value instanceof Purchase) {
                Purchase purchase = (Purchase) value;
                return "Purchase(" + purchase.getSku() + ", token " + purchase.getPurchaseToken() + ", state "
                        + purchase.getPurchaseState() + ", acknowledged " + purchase.isAcknowledged() + ")";
            }
            return String.valueOf(value);
        }
    }
}
