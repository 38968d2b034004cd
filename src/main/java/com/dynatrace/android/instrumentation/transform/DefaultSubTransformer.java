package com.dynatrace.android.instrumentation.transform;

import com.dynatrace.android.instrumentation.filter.ExclusionManager;
import com.dynatrace.android.instrumentation.sensor.SensorGroup;
import com.dynatrace.android.instrumentation.sensor.instruction.InstructionSensor;
import com.dynatrace.android.instrumentation.sensor.method.MandatoryMethodSensor;
import com.dynatrace.android.instrumentation.shared.SubTransformer;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Replaces the matching calls in every method, and inserts each method sensor's call at the
 * start of the matching methods that a class implements.
 */
public class DefaultSubTransformer implements SubTransformer {

    private static final Logger logger = LoggerFactory.getLogger("DefaultSubTransformer");

    private final String name;
    private final List<SensorGroup<InstructionSensor>> instructionSensorGroups;
    private final List<SensorGroup<MandatoryMethodSensor>> methodSensorGroups;
    private final ClassLoader classLoader;
    private final Map<String, Optional<Class<?>>> owners = new HashMap<>();

    /**
     * @param warningsAsErrors unused: replacing calls and instrumenting implemented methods raise no warnings
     */
    public DefaultSubTransformer(String name, List<SensorGroup<InstructionSensor>> instructionSensorGroups,
                                 List<SensorGroup<MandatoryMethodSensor>> methodSensorGroups,
                                 ClassLoader classLoader, boolean warningsAsErrors) {
        this.name = name;
        this.instructionSensorGroups = instructionSensorGroups;
        this.methodSensorGroups = methodSensorGroups;
        this.classLoader = classLoader;
    }

    @Override
    public boolean transform(ClassNode classNode, Class<?> type, ExclusionManager exclusionManager) {
        boolean changed = false;
        for (MethodNode method : classNode.methods) {
            if ((method.access & (Opcodes.ACC_ABSTRACT | Opcodes.ACC_NATIVE)) != 0
                    || exclusionManager.isExcluded(classNode.name, method)) {
                continue;
            }
            for (SensorGroup<MandatoryMethodSensor> group : methodSensorGroups) {
                if (group.matches(type)) {
                    for (MandatoryMethodSensor sensor : group.getSensors()) {
                        Method target = sensor.getMethod();
                        if (method.name.equals(target.getName()) && method.desc.equals(Type.getMethodDescriptor(target))
                                && (method.access & Opcodes.ACC_STATIC) == 0) {
                            sensor.getTransformation().apply(method);
                            logger.debug("{}: {} instruments {}.{}", name, group.getKey(), classNode.name, method.name);
                            changed = true;
                        }
                    }
                }
            }
            for (AbstractInsnNode instruction : method.instructions.toArray()) {
                if (instruction instanceof MethodInsnNode) {
                    changed |= replaceCall(classNode, method, (MethodInsnNode) instruction);
                }
            }
        }
        return changed;
    }

    private boolean replaceCall(ClassNode classNode, MethodNode method, MethodInsnNode call) {
        Class<?> owner = owners.computeIfAbsent(call.owner, this::load).orElse(null);
        for (SensorGroup<InstructionSensor> group : instructionSensorGroups) {
            if (group.matches(owner)) {
                for (InstructionSensor sensor : group.getSensors()) {
                    AbstractInsnNode replacement = sensor.replace(call);
                    if (replacement != null) {
                        method.instructions.set(call, replacement);
                        logger.debug("{}: {} replaces {}.{} in {}.{}", name, group.getKey(), call.owner, call.name,
                                classNode.name, method.name);
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private Optional<Class<?>> load(String internalName) {
        if (internalName.startsWith("[")) {
            return Optional.empty();
        }
        try {
            return Optional.of(Class.forName(internalName.replace('/', '.'), false, classLoader));
        } catch (ClassNotFoundException | LinkageError e) {
            return Optional.empty();
        }
    }
}
