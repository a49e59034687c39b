/*
 * Holds one shared tree of device, peripherals, registers and bit fields built from the SVD file
 * whose path is stored as a persistent property on the current project. The current project is set
 * through refresh(project) or, while selection following is on, from the first element of a
 * workbench selection. Each refresh parses the file, swaps in a new root and tells listeners on
 * the UI thread. readSvd reads only direct child elements, resolves derivedFrom peripherals and
 * inherited register properties, and normalizes numbers and access kinds; failures are logged and
 * leave an empty root.
 */
package com.st.stm32cube.ide.mcu.sfrview.model;

import com.st.stm32cube.common.logger.MCULoggerPlugin;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.Adapters;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The SFR tree of the current project, read from the SVD file stored on the project.
 */
public class SfrRegisterModel implements ISelectionListener {

	private static final String PLUGIN_ID = "com.st.stm32cube.ide.mcu.sfrview"; //$NON-NLS-1$

	/**
	 * The persistent property of a project that holds the path of its SVD file.
	 */
	public static final QualifiedName SVD_FILE = new QualifiedName(PLUGIN_ID, "svdFile"); //$NON-NLS-1$

	private static final SfrRegisterModel INSTANCE = new SfrRegisterModel();

	/**
	 * Replaced rather than changed on each refresh; its only child is the device, or it has none
	 * when no file is configured or reading fails.
	 */
	private SfrTreeNode fInvisibleRoot = new SfrTreeNode("", ""); //$NON-NLS-1$ //$NON-NLS-2$
	private IProject fCurrentProject;
	/**
	 * While false, selectionChanged drops every event.
	 */
	private boolean fHandleSelectionChangedEvents;
	/**
	 * Keeps the model from registering as a selection listener more than once.
	 */
	private boolean fSelectionListenerAdded;
	/**
	 * Copy-on-write, so a listener can add or remove listeners while refresh is iterating them.
	 */
	private final List<ISfrRegisterModelListener> fListeners = new CopyOnWriteArrayList<>();

	public static SfrRegisterModel getInstance() {
		return INSTANCE;
	}

	public SfrTreeNode getInvisibleRoot() {
		return fInvisibleRoot;
	}

	public IProject getCurrentProject() {
		return fCurrentProject;
	}

	public void addEventListener(ISfrRegisterModelListener listener) {
		fListeners.add(listener);
	}

	public void removeEventListener(ISfrRegisterModelListener listener) {
		fListeners.remove(listener);
	}

	/**
	 * Turns following the workbench selection on or off. The model registers with the selection
	 * service of the workbench windows once, when the workbench runs.
	 */
	public void setHandleSelectionChangedEvents(boolean handle) {
		fHandleSelectionChangedEvents = handle;
		// Registration happens only on the first call made while the workbench runs; later calls
		// only change the flag.
		if (!fSelectionListenerAdded && PlatformUI.isWorkbenchRunning()) {
			for (IWorkbenchWindow window : PlatformUI.getWorkbench().getWorkbenchWindows()) {
				window.getSelectionService().addSelectionListener(this);
				fSelectionListenerAdded = true;
				// Feeds in each window's current selection so the selected project is picked up at
				// once, which has effect only when handle is true.
				selectionChanged(null, window.getSelectionService().getSelection());
			}
		}
	}

	@Override
	public void selectionChanged(IWorkbenchPart part, ISelection selection) {
		if (!fHandleSelectionChangedEvents || !(selection instanceof IStructuredSelection)) {
			return;
		}
		// Adapters.adapt gives null for an empty selection or an element with no IResource
		// adapter.
		IResource resource = Adapters.adapt(((IStructuredSelection) selection).getFirstElement(), IResource.class);
		// Selecting another resource of the current project does nothing; refresh() rereads the
		// file.
		if (resource != null && resource.getProject() != null && !resource.getProject().equals(fCurrentProject)) {
			refresh(resource.getProject());
		}
	}

	/**
	 * Makes the project current and reads its SVD file.
	 */
	public void refresh(IProject project) {
		// The project is kept even if reading then fails, so a later refresh() retries the same
		// project.
		fCurrentProject = project;
		refresh();
	}

	/**
	 * Reads the SVD file of the current project again; nothing when there is none.
	 */
	public void refresh() {
		if (fCurrentProject == null) {
			return;
		}
		// The new tree is built aside and published only at the end, so readers never see a
		// half-built tree.
		SfrTreeNode root = new SfrTreeNode("", ""); //$NON-NLS-1$ //$NON-NLS-2$
		try {
			String path = fCurrentProject.getPersistentProperty(SVD_FILE);
			if (path == null) {
				MCULoggerPlugin.logErrorMessage(PLUGIN_ID, "No SVD file configured for project " + fCurrentProject.getName());
			} else {
				root.addChild(readSvd(new File(path)));
			}
		} catch (Exception e) {
			MCULoggerPlugin.logException(PLUGIN_ID, e, "Failed to read the SVD file of project " + fCurrentProject.getName());
		}
		// Set even after a failure, so a bad or unconfigured file empties the tree instead of
		// keeping the old device.
		fInvisibleRoot = root;
		// Listeners touch the tree widget, so they are told on the UI thread.
		PlatformUI.getWorkbench().getDisplay().syncExec(() -> {
			for (ISfrRegisterModelListener listener : fListeners) {
				listener.svdModelChanged();
			}
		});
	}

	/**
	 * Reads an SVD file into a device node: peripherals, registers and bit fields. Size, access,
	 * reset value and reset mask of a register are inherited from its peripheral, then the device.
	 */
	public static SfrDevice readSvd(File file) throws Exception {
		// A default DocumentBuilderFactory is not namespace aware, so tag names are matched
		// exactly as written.
		Element dev = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
		SfrDevice device = new SfrDevice(text(dev, "name"), text(dev, "description"), text(dev, "version"));
		// Without a peripherals element, child gives null and children an empty list, so the
		// device gets no peripherals.
		List<Element> elements = children(child(dev, "peripherals"), "peripheral");
		// Name index for derivedFrom lookups; a later peripheral with the same name replaces the
		// earlier entry.
		Map<String, Element> peripherals = new HashMap<>();
		for (Element p : elements) {
			peripherals.put(text(p, "name"), p);
		}
		for (Element p : elements) {
			// A derived peripheral takes the registers of the one it names, unless it lists its own.
			Element base = peripherals.get(p.getAttribute("derivedFrom"));
			// Only the register list comes from the base; the derived peripheral keeps its own
			// name, base address and disable condition.
			Element regs = child(p, "registers") == null && base != null ? base : p;
			String description = text(p, "description") == null && base != null ? text(base, "description") : text(p, "description");
			// A peripheral needs a baseAddress: number(null) throws, which aborts reading the
			// whole file.
			SfrHexOrDecimal baseAddress = number(text(p, "baseAddress"));
			SfrPeripheral peripheral = new SfrPeripheral(text(p, "name"), description, baseAddress, text(p, "disableCondition"));
			device.addChild(peripheral);
			for (Element r : children(child(regs, "registers"), "register")) {
				// Access is looked up on the register, then the peripheral, then the device,
				// defaulting to RW; a read-only peripheral with a register lacking access gives
				// RO.
				String access = access(inherited("access", r, p, dev), "RW");
				String readAction = or(text(r, "readAction"), "");
				// Absolute address is base plus offset, e.g. 0x40021000 + 0x18 gives 0x40021018;
				// size, reset value and reset mask default to 32, 0 and 0xffffffff when no level
				// sets them.
				SfrRegister register = new SfrRegister(text(r, "name"), text(r, "description"),
						new SfrHexOrDecimal(baseAddress.longValue() + number(text(r, "addressOffset")).longValue()),
						number(or(inherited("size", r, p, dev), "32")), number(or(inherited("resetValue", r, p, dev), "0")),
						number(or(inherited("resetMask", r, p, dev), "0xffffffff")), access, readAction);
				peripheral.addChild(register);
				for (Element f : children(child(r, "fields"), "field")) {
					int lsb;
					int msb;
					// Three bit-position forms are tried in order: bitOffset with bitWidth
					// defaulting to 1, an lsb and msb pair, else bitRange.
					if (text(f, "bitOffset") != null) {
						lsb = number(text(f, "bitOffset")).intValue();
						// E.g. bitOffset 4 and bitWidth 3 give lsb 4 and msb 6.
						msb = lsb + number(or(text(f, "bitWidth"), "1")).intValue() - 1;
					} else if (text(f, "lsb") != null) {
						lsb = number(text(f, "lsb")).intValue();
						msb = number(text(f, "msb")).intValue();
					} else {
						// E.g. "[7:4]" loses its brackets to "7:4", giving msb 7 and lsb 4; a
						// field with none of the three forms makes text return null and this line
						// throw.
						String[] range = text(f, "bitRange").replaceAll("[\\[\\]]", "").split(":");
						msb = number(range[0]).intValue();
						lsb = number(range[1]).intValue();
					}
					// A field without its own access takes the register's resolved access.
					register.addChild(new SfrBitField(text(f, "name"), text(f, "description"), lsb, msb,
							access(text(f, "access"), access), or(text(f, "readAction"), "")));
				}
			}
		}
		return device;
	}

	private static String inherited(String tag, Element register, Element peripheral, Element device) {
		// The first non-null value wins, register before peripheral before device; null when no
		// level has the tag.
		return or(text(register, tag), or(text(peripheral, tag), text(device, tag)));
	}

	private static String or(String value, String fallback) {
		return value != null ? value : fallback;
	}

	private static String access(String svdAccess, String fallback) {
		if (svdAccess == null) {
			return fallback;
		}
		// Any other non-null value maps to RW.
		switch (svdAccess) {
		case "read-only":
			return "RO";
		case "write-only":
		// writeOnce is treated as write-only.
		case "writeOnce":
			return "WO";
		default:
			return "RW";
		}
	}

	/**
	 * SVD numbers: "0x" hex, "#" binary or decimal.
	 */
	private static SfrHexOrDecimal number(String text) {
		// E.g. "#1010" is read as binary, giving 10; the text arrives already trimmed from text().
		if (text.startsWith("#")) {
			return new SfrHexOrDecimal(Long.parseLong(text.substring(1), 2));
		}
		return SfrHexOrDecimal.fromString(text);
	}

	private static String text(Element parent, String tag) {
		Element element = child(parent, tag);
		// getTextContent includes the text of nested elements; trimming keeps surrounding
		// whitespace out of number parsing.
		return element == null ? null : element.getTextContent().trim();
	}

	private static Element child(Element parent, String tag) {
		List<Element> list = children(parent, tag);
		return list.isEmpty() ? null : list.get(0);
	}

	private static List<Element> children(Element parent, String tag) {
		List<Element> list = new ArrayList<>();
		// Only direct children are scanned, so a same-named tag deeper down is not picked up; a
		// null parent yields an empty list.
		for (Node n = parent == null ? null : parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && tag.equals(n.getNodeName())) {
				list.add((Element) n);
			}
		}
		return list;
	}
}
