// Java agent standing in for one JNI entry point of comScore's SDK, StreamingConfiguration.buildNative: the
// SDK's native library cannot load on this JVM and, unlike the SDK's other native calls, this one is not
// guarded against its absence; nor can Robolectric instrument comScore's classes for a shadow. As the class
// loads, the agent gives the method a body answering the null native handle (0), which is what the SDK keeps
// elsewhere when its native library is missing. Test and start runs load it with -javaagent.
package com.comscore.standin;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

public class NativeBuildAgent implements ClassFileTransformer {

    public static void premain(String args, Instrumentation instrumentation) {
        instrumentation.addTransformer(new NativeBuildAgent());
    }

    @Override
    public byte[] transform(ClassLoader loader, String name, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
        if (!"com/comscore/streaming/StreamingConfiguration".equals(name)) {
            return null;
        }
        ClassReader reader = new ClassReader(bytes);
        ClassWriter writer = new ClassWriter(reader, 0);
        reader.accept(new ClassVisitor(Opcodes.ASM9, writer) {
            @Override
            public MethodVisitor visitMethod(int access, String method, String descriptor, String signature, String[] exceptions) {
                if (!method.equals("buildNative")) {
                    return super.visitMethod(access, method, descriptor, signature, exceptions);
                }
                MethodVisitor body = super.visitMethod(access & ~Opcodes.ACC_NATIVE, method, descriptor, signature, exceptions);
                body.visitCode();
                body.visitInsn(Opcodes.LCONST_0);
                body.visitInsn(Opcodes.LRETURN);
                body.visitMaxs(2, 2);
                body.visitEnd();
                return null;
            }
        }, 0);
        return writer.toByteArray();
    }
}
