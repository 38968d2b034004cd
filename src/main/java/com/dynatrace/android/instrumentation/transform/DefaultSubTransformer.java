/*
 * Walks every method of a class that has code and is not excluded. It first inserts the start call
 * of each method sensor whose group matches the loaded class and whose target has the same name
 * and descriptor. It then replaces call instructions through the instruction sensors whose groups
 * match the loaded owner of the call. Owner classes are resolved through the class loader once per
 * owner name and kept in a map for the life of the instance, across every class it transforms. The
 * result is true where any insertion or replacement took place.
 */
package com.dynatrace.android.instrumentation.transform;

import com.dynatrace.android.instrumentation.filter.ExclusionManager;
import com.dynatrace.android.instrumentation.sensor.SensorGroup;
import com.dynatrace.android.instrumentation.sensor.instruction.InstructionSensor;
import com.dynatrace.android.instrumentation.sensor.method.MandatoryMethodSensor;
import com.dynatrace.android.instrumentation.shared.SubTransformer;
import com.dynatrace.android.instrumentation.transform.factory.TransformerFactory;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;

/**
 * Replaces the matching calls in every method, and inserts each method sensor's call at the
 * start of the matching methods that a class implements. It raises no warnings.
 */
public class DefaultSubTransformer implements SubTransformer {

    private final List<SensorGroup<InstructionSensor>> instructionSensorGroups;
    private final List<SensorGroup<MandatoryMethodSensor>> methodSensorGroups;
    private final ClassLoader classLoader;
    /** The loaded owner of each called class name, null where it can't be loaded. */
    private final Map<String, Class<?>> owners = new HashMap<>();

    public DefaultSubTransformer(String name, List<SensorGroup<InstructionSensor>> instructionSensorGroups,
                                 List<SensorGroup<MandatoryMethodSensor>> methodSensorGroups,
                                 ClassLoader classLoader, boolean warningsAsErrors) {
        this.instructionSensorGroups = instructionSensorGroups;
        this.methodSensorGroups = methodSensorGroups;
        this.classLoader = classLoader;
    }

    @Override
    public boolean transform(ClassNode classNode, Class<?> type, ExclusionManager exclusionManager) {
        boolean changed = false;
        for (MethodNode method : classNode.methods) {
            // Abstract and native methods have no instructions to change.
            if ((method.access & (Opcodes.ACC_ABSTRACT | Opcodes.ACC_NATIVE)) != 0
                    || exclusionManager.isExcluded(classNode.name, method)) {
                continue;
            }
            for (SensorGroup<MandatoryMethodSensor> group : methodSensorGroups) {
                // A group that does not match contributes no sensors. With SensorGroupImpl, a null
                // type (a class that can't be loaded) never matches.
                for (MandatoryMethodSensor sensor : group.matches(type) ? group.getSensors() : new MandatoryMethodSensor[0]) {
                    if (method.name.equals(sensor.getMethod().getName()) && method.desc.equals(Type.getMethodDescriptor(sensor.getMethod()))) {
                        // Each application inserts at the very start, so where two sensors match,
                        // the one applied last runs first.
                        sensor.getTransformation().apply(method);
                        changed = true;
                    }
                }
            }
            // Walking a snapshot array means replacing nodes in the list does not disturb the
            // walk. The start calls just inserted are walked too.
            for (AbstractInsnNode instruction : method.instructions.toArray()) {
                if (instruction instanceof MethodInsnNode) {
                    changed |= replaceCall(method, (MethodInsnNode) instruction);
                }
            }
        }
        return changed;
    }

    private boolean replaceCall(MethodNode method, MethodInsnNode call) {
        // Uses containsKey rather than a null check, so an owner that can't be loaded is cached as
        // null and not looked up again.
        if (!owners.containsKey(call.owner)) {
            // Turns the internal name into a binary name, e.g. java/net/URL into java.net.URL.
            owners.put(call.owner, TransformerFactory.findClass(classLoader, Type.getObjectType(call.owner).getClassName()));
        }
        Class<?> owner = owners.get(call.owner);
        for (SensorGroup<InstructionSensor> group : instructionSensorGroups) {
            for (InstructionSensor sensor : group.matches(owner) ? group.getSensors() : new InstructionSensor[0]) {
                AbstractInsnNode replacement = sensor.replace(call);
                if (replacement != null) {
                    // The first sensor that offers a replacement wins, so each call is replaced at
                    // most once.
                    method.instructions.set(call, replacement);
                    return true;
                }
            }
        }
        return false;
    }
}
