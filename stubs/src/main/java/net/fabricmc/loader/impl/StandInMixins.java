// Stand-in for the Mixin weaving that Fabric does: no bytecode is changed. A stand-in target method
// calls fire() at its HEAD and RETURN, and each @Inject handler registered for that intermediary
// method name runs there, its @Shadow fields filled from the target object.
package net.fabricmc.loader.impl;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

public final class StandInMixins {
    private static final Map<String, List<Method>> HANDLERS = new ConcurrentHashMap<>();

    private StandInMixins() {}

    public static void clear() { HANDLERS.clear(); }

    /** Reads a mixin config ("package" and its "mixins"/"server" lists) and registers every @Inject. */
    public static void load(ClassLoader loader, String config) throws Exception {
        JsonObject json;
        try (InputStream in = loader.getResourceAsStream(config)) {
            if (in == null) throw new IllegalStateException("Mixin config not found: " + config);
            json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        String pkg = json.get("package").getAsString();
        for (String side : new String[] {"mixins", "server"}) {
            if (!json.has(side)) continue;
            for (JsonElement name : json.getAsJsonArray(side)) {
                for (Method method : Class.forName(pkg + "." + name.getAsString(), true, loader).getDeclaredMethods()) {
                    Inject inject = method.getAnnotation(Inject.class);
                    if (inject == null) continue;
                    method.setAccessible(true);
                    for (String target : inject.method()) {
                        for (At at : inject.at()) {
                            // "method_7712(Lnet/minecraft/class_1750;)..." is matched by its name alone.
                            String key = target.split("\\(")[0] + "@" + at.value();
                            HANDLERS.computeIfAbsent(key, k -> new CopyOnWriteArrayList<>()).add(method);
                        }
                    }
                }
            }
        }
    }

    /** Runs the handlers of one injection point; self is null for a static target method. */
    public static void fire(Object self, String method, String at, Object[] args, Object returnValue) {
        for (Method handler : HANDLERS.getOrDefault(method + "@" + at, List.of())) {
            Class<?>[] params = handler.getParameterTypes();
            CallbackInfo info = CallbackInfoReturnable.class.isAssignableFrom(params[params.length - 1])
                    ? new CallbackInfoReturnable<>(method, false, returnValue) : new CallbackInfo(method, false);
            Object[] full = Arrays.copyOf(args, args.length + 1);
            full[args.length] = info;
            try {
                handler.invoke(Modifier.isStatic(handler.getModifiers()) ? null : mixinFor(handler.getDeclaringClass(), self), full);
            } catch (InvocationTargetException e) {
                throw e.getCause() instanceof RuntimeException r ? r : new RuntimeException(e.getCause());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot run mixin handler " + handler, e);
            }
        }
    }

    private static Object mixinFor(Class<?> mixin, Object target) throws ReflectiveOperationException {
        Constructor<?> constructor = mixin.getDeclaredConstructor();
        constructor.setAccessible(true);
        Object instance = constructor.newInstance();
        for (Field shadow : mixin.getDeclaredFields()) {
            if (!shadow.isAnnotationPresent(Shadow.class)) continue;
            Field field = targetField(target.getClass(), shadow.getName());
            field.setAccessible(true);
            shadow.setAccessible(true);
            shadow.set(instance, field.get(target));
        }
        return instance;
    }

    private static Field targetField(Class<?> type, String name) throws NoSuchFieldException {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                return c.getDeclaredField(name);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name + " in " + type.getName());
    }
}
