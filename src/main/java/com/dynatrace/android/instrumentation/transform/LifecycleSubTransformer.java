/*
 * For every sensor group that matches the loaded class, looks up each sensor's target method by
 * name and descriptor among the methods the class declares. Where the class does not declare it,
 * generateOverride adds a method that only calls the superclass version, and that new method then
 * gets the sensor call like any other. Abstract, native, static and excluded methods are left
 * alone. Where a superclass declares the target final, no override is added: the sensor is skipped
 * for that class with a logged warning, or with an exception when warnings are errors.
 */
package com.dynatrace.android.instrumentation.transform;

import com.dynatrace.android.instrumentation.filter.ExclusionManager;
import com.dynatrace.android.instrumentation.sensor.SensorGroup;
import com.dynatrace.android.instrumentation.sensor.method.MandatoryMethodSensor;
import com.dynatrace.android.instrumentation.sensor.method.ParameterInstructionProvider;
import com.dynatrace.android.instrumentation.shared.SubTransformer;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Inserts each sensor's call at the start of its method in every matching class. Where the class
 * lacks the method, it gets an override that calls {@code super}; where no override is possible,
 * that is a warning, or an error with warnings as errors.
 */
public class LifecycleSubTransformer implements SubTransformer {

    private static final Logger logger = LoggerFactory.getLogger("LifecycleSubTransformer");

    private final List<SensorGroup<MandatoryMethodSensor>> methodSensorGroups;
    private final boolean warningsAsErrors;

    public LifecycleSubTransformer(String name, List<SensorGroup<MandatoryMethodSensor>> methodSensorGroups, boolean warningsAsErrors) {
        this.methodSensorGroups = methodSensorGroups;
        this.warningsAsErrors = warningsAsErrors;
    }

    @Override
    public boolean transform(ClassNode classNode, Class<?> type, ExclusionManager exclusionManager) {
        boolean changed = false;
        for (SensorGroup<MandatoryMethodSensor> group : methodSensorGroups) {
            // With SensorGroupImpl a null type never matches, so generateOverride only sees loaded
            // classes.
            if (!group.matches(type)) {
                continue;
            }
            for (MandatoryMethodSensor sensor : group.getSensors()) {
                Method target = sensor.getMethod();
                String descriptor = Type.getMethodDescriptor(target);
                // Name and descriptor together identify at most one method in a class.
                MethodNode method = classNode.methods.stream()
                        .filter(m -> m.name.equals(target.getName()) && m.desc.equals(descriptor))
                        .findFirst().orElse(null);
                if (method == null) {
                    method = generateOverride(classNode, type, target);
                    if (method == null) {
                        continue;
                    }
                }
                if ((method.access & (Opcodes.ACC_ABSTRACT | Opcodes.ACC_NATIVE | Opcodes.ACC_STATIC)) != 0
                        || exclusionManager.isExcluded(classNode.name, method)) {
                    continue;
                }
                sensor.getTransformation().apply(method);
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Adds {@code method(args) { super.method(args); }} to the class, unless the inherited
     * implementation is final.
     */
    private MethodNode generateOverride(ClassNode classNode, Class<?> type, Method target) {
        // Walks up from the direct superclass. getDeclaredMethod matches name and parameter types,
        // and the nearest declaring class decides whether the method is final.
        for (Class<?> superclass = type.getSuperclass(); superclass != null; superclass = superclass.getSuperclass()) {
            try {
                Method inherited = superclass.getDeclaredMethod(target.getName(), target.getParameterTypes());
                if (Modifier.isFinal(inherited.getModifiers())) {
                    String warning = "Unable to instrument " + classNode.name + ": method " + target.getName() + " of "
                            + superclass.getName() + " is final";
                    if (warningsAsErrors) {
                        // The exception propagates out of Instrumentor.instrumentClass for this
                        // class.
                        throw new IllegalStateException(warning);
                    }
                    logger.warn("[Dynatrace] " + warning);
                    return null;
                }
                // A non-final declaration ends the search. Where no superclass declares the
                // method, the loop runs out and the override is still generated.
                break;
            } catch (NoSuchMethodException e) {
                // look further up
            }
        }
        String descriptor = Type.getMethodDescriptor(target);
        // Keeps only the public or protected bit of the target, e.g. public void onResume() gives
        // ACC_PUBLIC. Other flags such as synchronized and final are dropped.
        MethodNode method = new MethodNode(target.getModifiers() & (Opcodes.ACC_PUBLIC | Opcodes.ACC_PROTECTED),
                target.getName(), descriptor, null, null);
        method.instructions.add(new VarInsnNode(Opcodes.ALOAD, 0));
        // The new method is not static, so withParameters reads its arguments from slot 1 on,
        // after the this loaded just before.
        method.instructions.add(ParameterInstructionProvider.withParameters().load(method));
        // INVOKESPECIAL on the direct superclass calls the inherited version, which the JVM looks
        // up further up the chain if needed.
        method.instructions.add(new MethodInsnNode(Opcodes.INVOKESPECIAL, classNode.superName, target.getName(), descriptor, false));
        // Picks the return opcode for the type: RETURN for void, IRETURN for int, ARETURN for
        // objects. Stack and local sizes are left for COMPUTE_MAXS in Instrumentor's writer.
        method.instructions.add(new InsnNode(Type.getReturnType(descriptor).getOpcode(Opcodes.IRETURN)));
        classNode.methods.add(method);
        return method;
    }
}
