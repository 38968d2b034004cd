/*
 * Builds, for a given method, the instructions that leave a callback's arguments on the operand
 * stack. These are either this followed by constants, or the instrumented method's own arguments.
 * StartMethodTransformation appends the callback call after them.
 */
package com.dynatrace.android.instrumentation.sensor.method;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

/** Pushes the arguments of a callback at the start of an instrumented method. */
@FunctionalInterface
public interface ParameterInstructionProvider {

    /**
     * Each call returns a new list, since an instruction node can belong to only one method.
     */
    InsnList load(MethodNode method);

    /**
     * @param constants values pushed after {@code this}: strings, booleans, integers or string arrays
     */
    static ParameterInstructionProvider withThis(Object... constants) {
        return method -> {
            InsnList code = new InsnList();
            // Slot 0 holds this only in instance methods, so withThis fits only those.
            code.add(new VarInsnNode(Opcodes.ALOAD, 0));
            for (Object constant : constants) {
                pushConstant(code, constant);
            }
            return code;
        };
    }

    /** Pushes the arguments of the instrumented method. */
    static ParameterInstructionProvider withParameters() {
        return method -> {
            InsnList code = new InsnList();
            int slot = (method.access & Opcodes.ACC_STATIC) == 0 ? 1 : 0;
            for (Type argument : Type.getArgumentTypes(method.desc)) {
                // getOpcode picks the load for the argument type: ILOAD for int-like types, LLOAD,
                // FLOAD or DLOAD, and ALOAD for objects and arrays.
                code.add(new VarInsnNode(argument.getOpcode(Opcodes.ILOAD), slot));
                // Long and double take two slots. For an instance method (JLjava/lang/String;)V,
                // the long is read from slot 1 and the string from slot 3.
                slot += argument.getSize();
            }
            return code;
        };
    }

    private static void pushConstant(InsnList code, Object constant) {
        if (constant instanceof Boolean) {
            code.add(new InsnNode((Boolean) constant ? Opcodes.ICONST_1 : Opcodes.ICONST_0));
        } else if (constant instanceof String[]) {
            String[] values = (String[]) constant;
            // Builds new String[n] and fills it with DUP, index, value and AASTORE per element,
            // leaving the array on the stack.
            code.add(new LdcInsnNode(values.length));
            code.add(new TypeInsnNode(Opcodes.ANEWARRAY, "java/lang/String"));
            for (int i = 0; i < values.length; i++) {
                code.add(new InsnNode(Opcodes.DUP));
                code.add(new LdcInsnNode(i));
                code.add(new LdcInsnNode(values[i]));
                code.add(new InsnNode(Opcodes.AASTORE));
            }
        } else {
            // Other values, such as strings and integers, go in as LDC constants.
            code.add(new LdcInsnNode(constant));
        }
    }
}
