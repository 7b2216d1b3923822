/*
 * Defines classes whose names start with one of the given prefixes from the bytes the parent
 * loader finds on the class path, after running those bytes through an AgentTransformer. Every
 * other name goes to the parent. Classes defined here resolve their own references through this
 * loader, so a prefixed class they use is transformed as well. create loads a class this way and
 * builds it with the first public constructor of matching arity.
 */
package com.eg.agent;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Loads the classes under the given name prefixes itself, through the agent's transformer as the
 * premain registers it; everything else (the agent, the JDK) comes from the test's class path.
 */
public final class InstrumentingLoader extends ClassLoader {
    /**
     * Matched with startsWith, so "sample." covers sample.shop.Cart; with no prefixes every class
     * comes from the parent.
     */
    private final String[] prefixes;
    private final AgentTransformer transformer = new AgentTransformer();

    public InstrumentingLoader(String... prefixes) {
        // The parent is this class's own loader; it answers unprefixed names and supplies the raw
        // bytes that read fetches.
        super(InstrumentingLoader.class.getClassLoader());
        this.prefixes = prefixes;
    }

    // a new instance of the named class, loaded here
    public Object create(String className, Object... args) throws Exception {
        Class<?> type = loadClass(className);
        for (java.lang.reflect.Constructor<?> constructor : type.getConstructors()) {
            // Only the argument count is compared, not the types, so the first constructor in
            // getConstructors order with that count is used; wrong argument types then fail inside
            // newInstance.
            if (constructor.getParameterCount() == args.length) {
                return constructor.newInstance(args);
            }
        }
        throw new IllegalArgumentException(className);
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        // The per-name lock keeps two threads from both reaching defineClass for one name, which
        // would otherwise throw a LinkageError for the duplicate definition.
        synchronized (getClassLoadingLock(name)) {
            Class<?> type = findLoadedClass(name);
            if (type == null && isOwn(name)) {
                byte[] bytes = read(name);
                // The transformer gets the internal slash-form name and null for the class being
                // redefined and the protection domain, as on a first load; a null result means the
                // bytes stay unchanged.
                byte[] transformed = transformer.transform(this, name.replace('.', '/'), null, null, bytes);
                byte[] code = transformed != null ? transformed : bytes;
                type = defineClass(name, code, 0, code.length);
            }
            if (type == null) {
                // Unprefixed names, and prefixed ones this loader cannot find, go through the
                // normal parent-first delegation.
                return super.loadClass(name, resolve);
            }
            if (resolve) {
                resolveClass(type);
            }
            return type;
        }
    }

    private boolean isOwn(String name) {
        for (String prefix : prefixes) {
            if (name.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    private byte[] read(String name) throws ClassNotFoundException {
        // Bytes come from the parent's resources, so they are always the untransformed class
        // files; a missing resource becomes ClassNotFoundException.
        try (InputStream in = getParent().getResourceAsStream(name.replace('.', '/') + ".class")) {
            if (in == null) {
                throw new ClassNotFoundException(name);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new ClassNotFoundException(name, e);
        }
    }
}
