/*
 * Advises an application method with a RootTracer pojoMethodBegin call that takes only its owner,
 * name and descriptor; thrown exceptions go to recordPOJOException, and the inherited adviceEnd
 * call closes each exit.
 */
package com.eg.agent.adapter;

import com.eg.jtm.logging.Log2;
import com.eg.org.objectweb.asm.MethodVisitor;

/**
 * A method of an application class, recorded inside the current transaction.
 */
public class PojoMethodAdapter extends TracingAdviceAdapter {
    public PojoMethodAdapter(int access, MethodVisitor mv, String name, String desc, String className, int flags, boolean methodSeen) {
        super(access, mv, name, desc, className, "recordPOJOException");
        Log2.info(" [PojoMethodAdapter] : {}.{} exclusion list set : {}", className, name, methodSeen);
    }

    @Override
    protected void emitBegin() {
        pushNames();
        callTracer("pojoMethodBegin", "(" + NAMES_DESC + ")Z");
    }
}
