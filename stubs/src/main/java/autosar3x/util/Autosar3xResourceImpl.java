/* Stand-in for the AUTOSAR 3.x resource of the tool layer: reads an .arxml file (AUTOSAR 3.x XML) into
 * the model classes of autosar3x.*, whose meta-model, an EPackage built here, gives them containment
 * and references. */
package autosar3x.util;

import autosar3x.genericstructure.infrastructure.ARObject;
import autosar3x.genericstructure.infrastructure.autosar.ARPackage;
import autosar3x.genericstructure.infrastructure.autosar.AUTOSAR;
import autosar3x.genericstructure.infrastructure.identifiable.Identifiable;
import autosar3x.system.fibex.fibex4can.cancommunication.CanFrameTriggering;
import autosar3x.system.fibex.fibex4lin.lincommunication.LinFrameTriggering;
import autosar3x.system.fibex.fibexcore.corecommunication.Frame;
import autosar3x.system.fibex.fibexcore.corecommunication.FramePort;
import autosar3x.system.fibex.fibexcore.corecommunication.FrameTriggering;
import autosar3x.system.fibex.fibexcore.corecommunication.IPduTiming;
import autosar3x.system.fibex.fibexcore.corecommunication.IPduTriggering;
import autosar3x.system.fibex.fibexcore.corecommunication.Pdu;
import autosar3x.system.fibex.fibexcore.corecommunication.PduToFrameMapping;
import autosar3x.system.fibex.fibexcore.corecommunication.SignalIPdu;
import autosar3x.system.fibex.fibexcore.corecommunication.timing.CyclicTiming;
import autosar3x.system.fibex.fibexcore.corecommunication.timing.EventControlledTiming;
import autosar3x.system.fibex.fibexcore.corecommunication.timing.TimeRangeType;
import autosar3x.system.fibex.fibexcore.coretopology.CommunicationCluster;
import autosar3x.system.fibex.fibexcore.coretopology.CommunicationConnector;
import autosar3x.system.fibex.fibexcore.coretopology.EcuInstance;
import autosar3x.system.fibex.fibexcore.coretopology.PhysicalChannel;

import com.geensys.ab.common30.utils.IdentifiableUtil30;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.TreeIterator;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.ecore.EcorePackage;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.impl.ResourceImpl;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class Autosar3xResourceImpl extends ResourceImpl {

	/**
	 * The meta-model, a class a line: "Class:Super feature ...", a feature being name=S|D|I (string,
	 * double, integer), name+Type (contained), name>Type (referenced); "*" before + or > makes a list.
	 * A class without a Java class of its own is made of its super class's one. XML names follow
	 * from these names: ECU-INSTANCE, SHORT-NAME, FRAME-REF, FRAME-PORT-REFS, PHYSICAL-CHANNELS ...
	 */
	private static final String[] META = { "ARObject", "Identifiable:ARObject shortName=S",
			"AUTOSAR:ARObject arPackages*+ARPackage", "ARPackage:Identifiable elements*+Identifiable subPackages*+ARPackage",
			"CommunicationCluster:Identifiable speed=D physicalChannels*+PhysicalChannel",
			"CanCluster:CommunicationCluster", "LinCluster:CommunicationCluster",
			"PhysicalChannel:Identifiable frameTriggerings*+FrameTriggering iPduTriggerings*+IPduTriggering",
			"CanPhysicalChannel:PhysicalChannel", "LinPhysicalChannel:PhysicalChannel",
			"EcuInstance:Identifiable connectors*+CommunicationConnector",
			"CommunicationConnector:Identifiable channel>PhysicalChannel ecuCommPortInstances*+FramePort",
			"CanCommunicationConnector:CommunicationConnector", "LinCommunicationConnector:CommunicationConnector",
			"FramePort:Identifiable communicationDirection=S", "FrameTriggering:Identifiable frame>Frame framePorts*>FramePort",
			"CanFrameTriggering:FrameTriggering identifier=I", "LinFrameTriggering:FrameTriggering identifier=I",
			"Frame:Identifiable frameLength=I pduToFrameMappings*+PduToFrameMapping", "PduToFrameMapping:Identifiable pdu>Pdu",
			"Pdu:Identifiable", "SignalIPdu:Pdu iPduTimingSpecification+IPduTiming",
			"IPduTriggering:Identifiable iPdu>Pdu timingRequirement+IPduTiming",
			"IPduTiming:ARObject cyclicTiming+CyclicTiming eventControlledTiming+EventControlledTiming",
			"CyclicTiming:ARObject repeatingTime+TimeRangeType startingTime+TimeRangeType",
			"EventControlledTiming:ARObject debounceTime+TimeRangeType", "TimeRangeType:ARObject value=D" };

	private static final Class<?>[] JAVA = { ARObject.class, Identifiable.class, AUTOSAR.class, ARPackage.class,
			CommunicationCluster.class, PhysicalChannel.class, EcuInstance.class, CommunicationConnector.class,
			FramePort.class, FrameTriggering.class, CanFrameTriggering.class, LinFrameTriggering.class, Frame.class,
			PduToFrameMapping.class, Pdu.class, SignalIPdu.class, IPduTriggering.class, IPduTiming.class,
			CyclicTiming.class, EventControlledTiming.class, TimeRangeType.class };

	public static final EPackage PACKAGE = build();

	/** References read, resolved by {@link #resolve}: the object, its feature, the target's path. */
	private final List<Object[]> references = new ArrayList<Object[]>();

	public Autosar3xResourceImpl(URI uri) {
		super(uri);
	}

	private static EPackage build() {
		EcoreFactory factory = EcoreFactory.eINSTANCE;
		EPackage p = factory.createEPackage();
		p.setName("autosar3x");
		p.setNsURI("http://autosar.org/3.0");
		p.setNsPrefix("ar3");
		for (String line : META) {
			String[] names = line.split(" ")[0].split(":");
			EClass c = factory.createEClass();
			c.setName(names[0]);
			c.setInstanceClass(names.length > 1 ? ((EClass) p.getEClassifier(names[1])).getInstanceClass() : null);
			for (Class<?> java : JAVA)
				if (java.getSimpleName().equals(names[0]))
					c.setInstanceClass(java);
			if (names.length > 1)
				c.getESuperTypes().add((EClass) p.getEClassifier(names[1]));
			p.getEClassifiers().add(c);
		}
		Pattern feature = Pattern.compile("(\\w+)(\\*?)([=+>])(\\w+)");
		for (String line : META) {
			Matcher m = feature.matcher(line);
			EClass c = (EClass) p.getEClassifier(line.split("[ :]")[0]);
			while (m.find()) {
				EStructuralFeature f;
				if (m.group(3).equals("=")) {
					f = factory.createEAttribute();
					f.setEType(m.group(4).equals("S") ? EcorePackage.Literals.ESTRING
							: m.group(4).equals("D") ? EcorePackage.Literals.EDOUBLE_OBJECT : EcorePackage.Literals.EINTEGER_OBJECT);
				} else {
					EReference r = factory.createEReference();
					r.setContainment(m.group(3).equals("+"));
					r.setEType(p.getEClassifier(m.group(4)));
					f = r;
				}
				f.setName(m.group(1));
				f.setUpperBound(m.group(2).isEmpty() ? 1 : -1);
				c.getEStructuralFeatures().add(f);
			}
		}
		return p;
	}

	@Override
	protected void doLoad(InputStream inputStream, Map<?, ?> options) throws IOException {
		try {
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(inputStream).getDocumentElement();
			getContents().add(read(root, (EClass) PACKAGE.getEClassifier("AUTOSAR")));
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	@SuppressWarnings("unchecked")
	private EObject read(Element element, EClass eClass) throws ReflectiveOperationException {
		ARObject o = (ARObject) eClass.getInstanceClass().getConstructor().newInstance();
		o.eSetClass(eClass);
		for (Element child : children(element)) {
			EStructuralFeature f = feature(eClass, child.getTagName());
			if (f instanceof EAttribute)
				o.eSet(f, EcoreUtil.createFromString(((EAttribute) f).getEAttributeType(), child.getTextContent().trim()));
			else if (f != null && ((EReference) f).isContainment()) {
				EClass type = ((EReference) f).getEReferenceType();
				if (!f.isMany())
					o.eSet(f, read(child, type));
				else
					for (Element item : children(child)) {
						EClassifier c = PACKAGE.getEClassifiers().stream()
								.filter(k -> k.getName().equalsIgnoreCase(item.getTagName().replace("-", ""))).findFirst().orElse(null);
						if (c instanceof EClass && type.isSuperTypeOf((EClass) c))
							((EList<EObject>) o.eGet(f)).add(read(item, (EClass) c));
					}
			} else if (f != null)
				for (Element ref : f.isMany() ? children(child) : List.of(child))
					references.add(new Object[] { o, f, ref.getTextContent().trim() });
		}
		return o;
	}

	private static List<Element> children(Element element) {
		List<Element> children = new ArrayList<Element>();
		for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element)
				children.add((Element) n);
		return children;
	}

	/** The feature an XML element stands for: SHORT-NAME is shortName, FRAME-PORT-REFS framePorts. */
	private static EStructuralFeature feature(EClass eClass, String tag) {
		for (EStructuralFeature f : eClass.getEAllStructuralFeatures()) {
			String name = f.getName().toUpperCase();
			if (f instanceof EReference && !((EReference) f).isContainment())
				name = f.isMany() ? name.substring(0, name.length() - 1) + "REFS" : name + "REF";
			if (name.equals(tag.replace("-", "")))
				return f;
		}
		return null;
	}

	/** Resolves the references read in these resources against the objects they all hold. */
	@SuppressWarnings("unchecked")
	public static void resolve(List<Resource> resources) {
		Map<String, EObject> index = new HashMap<String, EObject>();
		for (Resource r : resources)
			for (TreeIterator<EObject> i = r.getAllContents(); i.hasNext();) {
				EObject o = i.next();
				if (o instanceof Identifiable)
					index.put(IdentifiableUtil30.getFullyQualifiedName(o), o);
			}
		for (Resource r : resources)
			for (Object[] ref : ((Autosar3xResourceImpl) r).references)
				((EObject) ref[0]).eUnset((EStructuralFeature) ref[1]);
		for (Resource r : resources)
			for (Object[] ref : ((Autosar3xResourceImpl) r).references) {
				EObject o = (EObject) ref[0], target = index.get(ref[2]);
				EStructuralFeature f = (EStructuralFeature) ref[1];
				if (f.getEType().isInstance(target)) {
					if (f.isMany())
						((EList<EObject>) o.eGet(f)).add(target);
					else
						o.eSet(f, target);
				}
			}
	}

	/** Finds an element by its path, "/Pkg/Elem" ("Pkg/Elem" too), and "?type=" a simple class name. */
	@Override
	public EObject getEObject(String uriFragment) {
		int q = uriFragment.indexOf("?type=");
		String path = (uriFragment.startsWith("/") ? "" : "/") + (q < 0 ? uriFragment : uriFragment.substring(0, q));
		String type = q < 0 ? null : uriFragment.substring(q + 6);
		for (TreeIterator<EObject> i = getAllContents(); i.hasNext();) {
			EObject o = i.next();
			if (o instanceof Identifiable && path.equals(IdentifiableUtil30.getFullyQualifiedName(o)) && (type == null
					|| type.equals(o.eClass().getName()) || o.eClass().getEAllSuperTypes().stream().anyMatch(s -> type.equals(s.getName()))))
				return o;
		}
		return null;
	}
}
