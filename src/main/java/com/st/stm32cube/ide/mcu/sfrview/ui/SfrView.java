/*
 * Shows the register tree of the singleton SfrRegisterModel (device, peripherals, registers, bit
 * fields) in a filtered three-column tree. Below it, in a vertical sash, sit a bit widget and a
 * read-only description box. While a debug session for the model's project is active, the view
 * reads register memory through the base class's read-memory commands and stores each result in
 * its register. Registers are read when a peripheral is expanded, on a data update, or on a forced
 * read. Writes go out as hex text and are always followed by a readback of the visible registers.
 * The fInDebugContext flag, set by the base class's context callbacks, gates every call that reads
 * registers.
 */
package com.st.stm32cube.ide.mcu.sfrview.ui;

import com.st.stm32cube.common.logger.MCULoggerPlugin;
import com.st.stm32cube.ide.common.ui.oss.resources.SWTResourceManager;
import com.st.stm32cube.ide.common.utils.ExtendedPatternFilter;
import com.st.stm32cube.ide.mcu.analytics.core.MCUAnalytics;
import com.st.stm32cube.ide.mcu.debug.ui.views.AbstractCubeIdeDebugView;
import com.st.stm32cube.ide.mcu.sfrview.Activator;
import com.st.stm32cube.ide.mcu.sfrview.expression.Expression;
import com.st.stm32cube.ide.mcu.sfrview.model.ISfrRegisterModelListener;
import com.st.stm32cube.ide.mcu.sfrview.model.ITargetDataProvider;
import com.st.stm32cube.ide.mcu.sfrview.model.SfrBitField;
import com.st.stm32cube.ide.mcu.sfrview.model.SfrDevice;
import com.st.stm32cube.ide.mcu.sfrview.model.SfrHexOrDecimal;
import com.st.stm32cube.ide.mcu.sfrview.model.SfrPeriphGroup;
import com.st.stm32cube.ide.mcu.sfrview.model.SfrPeripheral;
import com.st.stm32cube.ide.mcu.sfrview.model.SfrRegister;
import com.st.stm32cube.ide.mcu.sfrview.model.SfrRegisterModel;
import com.st.stm32cube.ide.mcu.sfrview.model.SfrTreeNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.eclipse.cdt.debug.core.ICDTLaunchConfigurationConstants;
import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.mi.service.command.output.MIDataReadMemoryInfo;
import org.eclipse.cdt.dsf.mi.service.command.output.MIDataWriteMemoryInfo;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.model.MemoryByte;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.jface.window.ToolTip;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.TreeAdapter;
import org.eclipse.swt.events.TreeEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.FilteredTree;

/**
 * The view is its own model listener and rebuilds its input on SVD changes. It passes itself to
 * Expression as the target data source when disable conditions are evaluated.
 */
public class SfrView extends AbstractCubeIdeDebugView implements ISfrRegisterModelListener, ITargetDataProvider {

	private static final String EMPTY_STRING = "";

	private TreeViewer fTreeView;
	private SfrRegisterBitWidget bitsComp;
	private Composite baseControl;
	private SashForm sashForm;
	private Text descText;

	/**
	 * Set true by handleDebugContext and false by handleUnsupportedContext. inDebugContext also
	 * requires the launch's project to match the model's project.
	 */
	private boolean fInDebugContext;

	private Action actionForceRead;
	private Action actionSetHex;
	private Action actionSetDec;
	private Action actionSetBin;
	private IgnoreSelectionChangedAction actionIgnore;
	private Action actionConfigure;
	private Action actionRefresh;


	/**
	 * Format code chosen by the format actions: 0 for Hex, 3 for Dec, 2 for Bin. It is written and
	 * read only through the synchronized setValueFormat and getValueFormat.
	 */
	private int valueFormat;

	/**
	 * When false, TRACE prints nothing, so every trace call in the class is silent.
	 */
	private static boolean TRACE_ON = false;

	/**
	 * The bit field and register last passed to showBitButtons. refreshBitButtons redraws only
	 * while at least one of them is non-null, and svdModelChanged clears both.
	 */
	private SfrBitField activeBitField = null;
	private SfrRegister activeRegister = null;
	/**
	 * Stays null until saveViewState runs, so restoreViewState before any save passes null to the
	 * viewer.
	 */
	private Object[] expandedState;

	/**
	 * Non-null only while forceReadRegister runs. While it is set, registers with a read-action
	 * flag are read anyway, and isForcedReadAddress reports a match for this address.
	 */
	private SfrHexOrDecimal forceReadAddress = null;

	/**
	 * Turns on selection-changed handling in the model if an instance exists. handleDebugContext
	 * later turns it off while debugging.
	 */
	public SfrView() {
		SfrRegisterModel model = SfrRegisterModel.getInstance();
		if ( null != model ){
			model.setHandleSelectionChangedEvents(true);
		}
	}

	/**
	 * Create contents of the view part.
	 */
	@Override
	public void createPartControl(Composite parent) {

		// Actions must exist before setValueFormat and before actionSetHex.setChecked further
		// down; they also need the view site for their action bars.
		createActions();

		GridLayout gl_parent = new GridLayout(1, false);
		gl_parent.marginWidth = 0;
		gl_parent.marginHeight = 0;
		gl_parent.horizontalSpacing = 0;
		gl_parent.verticalSpacing = 0;
		parent.setLayout(gl_parent);
		parent.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));

		baseControl = new Composite(parent, SWT.NONE);
		baseControl.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		baseControl.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		GridLayout layout = new GridLayout();
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		layout.verticalSpacing = 0;
		layout.horizontalSpacing = 0;
		baseControl.setLayout(layout);

		sashForm = new SashForm(baseControl, SWT.VERTICAL);
		sashForm.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

		FilteredTree filtered = new FilteredTree(sashForm, SWT.H_SCROLL | SWT.V_SCROLL|SWT.FULL_SELECTION, new ExtendedPatternFilter(),true);
		fTreeView = filtered.getViewer();
		fTreeView.getTree().setVisible(true);
		// Level 2 expands the first level of elements under the input when the input is set.
		fTreeView.setAutoExpandLevel(2);
		ColumnViewerToolTipSupport.enableFor(fTreeView, ToolTip.NO_RECREATE);
		Tree tree = fTreeView.getTree();

		// Only expanding a peripheral node triggers reads, so a peripheral's registers are fetched
		// from the target only once it is opened.
		final class PeripheralExpansionListener extends TreeAdapter {
			@Override
			public void treeExpanded(TreeEvent e) {
				if (e.getSource() instanceof Tree && e.item.getData() instanceof SfrPeripheral) {
					handlePeripheralNodeExpanded((SfrPeripheral) e.item.getData());
				}
			}
		}

		tree.addTreeListener(new PeripheralExpansionListener());
		tree.addSelectionListener(new SfrTreeSelectionListener(this));

		GridData gd_tree = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
		gd_tree.heightHint = 350;
		tree.setLayoutData(gd_tree);
		// Three columns: name, address and value. Only the value column gets editing support, and
		// all three share one label provider class that is told its column index.
		TreeViewerColumn col0 = new TreeViewerColumn(fTreeView, SWT.LEFT,0);
		col0.setLabelProvider(new SfrViewLabelProvider(this,0));
		TreeViewerColumn col1 = new TreeViewerColumn(fTreeView, SWT.LEFT,1);
		col1.setLabelProvider(new SfrViewLabelProvider(this,1));
		TreeViewerColumn col2 = new TreeViewerColumn(fTreeView, SWT.LEFT,2);
		col2.setLabelProvider(new SfrViewLabelProvider(this,2));
		col2.setEditingSupport(new ValueColumnEditingSupport(fTreeView, this));
		col0.getColumn().setText(Messages.SfrView_REGISTER);
		// pack() runs first, and the fixed width set next replaces the packed width.
		col0.getColumn().pack();
		col0.getColumn().setWidth(200);
		col1.getColumn().setText(Messages.SfrView_ADDRESS);
		col1.getColumn().pack();
		col1.getColumn().setWidth(90);
		col2.getColumn().setText(Messages.SfrView_VALUE);
		col2.getColumn().pack();
		col2.getColumn().setWidth(130);

		tree.setHeaderVisible(true);
		tree.setLinesVisible(true);

		Composite composite = new Composite(sashForm, SWT.NONE);
		composite.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		GridData gd_composite = new GridData(SWT.FILL, SWT.TOP, true, true, 1, 1);
		composite.setLayoutData(gd_composite);
		GridLayout gl_composite = new GridLayout(1, false);
		gl_composite.marginWidth = 0;
		gl_composite.marginHeight = 0;
		gl_composite.verticalSpacing = 0;
		gl_composite.horizontalSpacing = 0;
		composite.setLayout(gl_composite);

		bitsComp = new SfrRegisterBitWidget(composite, SWT.NONE,this);

		// The content provider is set before the input, and the model is refreshed before it
		// becomes the input, so the first render sees current data.
		fTreeView.setContentProvider(new SfrViewContentProvider());
		SfrRegisterModel sfrModel = SfrRegisterModel.getInstance();
		sfrModel.refresh();
		fTreeView.setInput(sfrModel);

		// Created after bitsComp in the same one-column grid, so the description box sits below
		// the bit widget.
		descText = new Text(composite, SWT.BORDER | SWT.READ_ONLY | SWT.WRAP | SWT.MULTI | SWT.V_SCROLL);
		descText.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		descText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

		// Format code 0 is the Hex action's code, so checking the Hex action keeps the toolbar in
		// step with the stored format.
		setValueFormat(0);
		actionSetHex.setChecked(true);

		// Hidden until a selection calls showBitButtons with visible true.
		bitsComp.setVisible(false);

		// Gives the tree 70 parts and the bit widget plus description 30 parts of the height.
		sashForm.setWeights(new int[]{70,30});

		// Registered after all widgets exist, because svdModelChanged touches bitsComp and
		// descText; dispose removes this listener again.
		sfrModel.addEventListener(this);
		super.createPartControl(parent);
		MCUAnalytics.registerEvent(null, "CubeIDE_viewSFR");
	}

	/**
	 * Builds the toolbar and menu. Force read starts disabled and is enabled only through
	 * showRdButton. The three format actions pass the codes stored in valueFormat.
	 */
	private void createActions() {
		actionForceRead = new SfrViewRdAction("Force read",this); //$NON-NLS-1$
		actionForceRead.setEnabled(false);
		actionForceRead.setToolTipText(Messages.SfrView_TOOLTIP_FORCE_READ);
		actionForceRead.setText("RD");
		actionSetHex = new SfrViewValueFormatAction("Hex",0,this); //$NON-NLS-1$
		actionSetHex.setToolTipText(Messages.SfrView_TOOLTIP_HEX);
		actionSetHex.setImageDescriptor(ImageDescriptor.createFromImage(SWTResourceManager.getImage(Activator.getDefault().getBundle(),"x16.gif")));
		actionSetDec = new SfrViewValueFormatAction("Dec",3,this); //$NON-NLS-1$
		actionSetDec.setToolTipText(Messages.SfrView_TOOLTIP_DECIMAL);
		actionSetDec.setImageDescriptor(ImageDescriptor.createFromImage(SWTResourceManager.getImage(Activator.getDefault().getBundle(),"x10.gif")));
		actionSetBin = new SfrViewValueFormatAction("Bin",2,this); //$NON-NLS-1$
		actionSetBin.setToolTipText(Messages.SfrView_TOOLTIP_BIN);
		actionSetBin.setImageDescriptor(ImageDescriptor.createFromImage(SWTResourceManager.getImage(Activator.getDefault().getBundle(),"x2.gif")));
		actionConfigure = new SvdConfigureAction(Messages.SfrView_ACTION_CONFIGURE);
		actionConfigure.setImageDescriptor(ImageDescriptor.createFromImage(SWTResourceManager.getImage(Activator.getDefault().getBundle(),"configure.png")));
		actionRefresh = new RefreshAction(Messages.SfrView_REFRESH_SVD_DATA, this);
		actionRefresh.setImageDescriptor(ImageDescriptor.createFromImage(SWTResourceManager.getImage(Activator.getDefault().getBundle(),"etool16/refresh.gif")));
		actionIgnore = new IgnoreSelectionChangedAction(Messages.SfrView_IGNORE_SELECTION_CHANGED);
		actionIgnore.setImageDescriptor(ImageDescriptor.createFromImage(SWTResourceManager.getOssImage("pin.gif")));

		// Configure and Ignore go on the toolbar, while Refresh appears only in the view's
		// drop-down menu.
		IActionBars bars = getViewSite().getActionBars();

		IToolBarManager toolBarManager = bars.getToolBarManager();
		toolBarManager.add(actionForceRead);
		toolBarManager.add(new Separator());
		toolBarManager.add(actionSetHex);
		toolBarManager.add(actionSetDec);
		toolBarManager.add(actionSetBin);
		toolBarManager.add(new Separator());
		toolBarManager.add(actionConfigure);
		toolBarManager.add(actionIgnore);

		IMenuManager menuManager = bars.getMenuManager();
		menuManager.add(actionRefresh);

	}

	@Override
	public void dispose() {
		// Unregisters from the singleton model so it stops calling a disposed view. It also
		// disposes the bundle images that createActions loaded through SWTResourceManager.
		SfrRegisterModel sfrModel = getRegisterModel();
		if (null!=sfrModel){
			sfrModel.removeEventListener(this);
		}
		SWTResourceManager.dispose(Activator.getDefault().getBundle());
		super.dispose();
	}



	/**
	 * Saves the expanded state of the tree.
	 */
	public void saveViewState(){
		expandedState = getTreeView().getExpandedElements();
	}

	public void restoreViewState(){
		getTreeView().setExpandedElements(expandedState);
	}

	/**
	 * Keeps only the register children of the peripheral and issues their reads. It then queues a
	 * tree and bit widget refresh on the UI thread; the read callbacks may still be pending when
	 * that refresh runs.
	 */
	private void handlePeripheralNodeExpanded(SfrPeripheral periph) {
		TRACE("handlePeripheralNodeExpanded");
		if (inDebugContext()) {
			List<SfrRegister> registers = periph.getChildren().stream().filter(child -> child instanceof SfrRegister).map(child -> (SfrRegister) child).collect(Collectors.toList());
			readRegisterData(registers);
			Display.getDefault().asyncExec(new Runnable() {
				@Override
				public void run() {
					getTreeView().refresh();
					refreshBitButtons();
				}
			});
		}
	}

	/**
	 * Reads every register under an expanded peripheral, then queues an asynchronous tree and bit
	 * widget refresh. Nothing happens outside a matching debug context.
	 */
	public void readDataForVisibleRegisters(){
		TRACE("updateVisibleRegisters");
		if (inDebugContext()) {
			readRegisterData(getVisibleSfrRegisters());
			Display.getDefault().asyncExec(new Runnable() {
				@Override
				public void run() {
					getTreeView().refresh();
					refreshBitButtons();
				}
			});
		}
	}

	/**
	 * Update the cached data for the given register list
	 */
	private void readRegisterData(List<SfrRegister> registers )
	{
		TRACE("updateRegisters");

		SfrRegister syncReg = null;
		// The cache lives for one call and is keyed by the trimmed condition text. For example,
		// three registers of a peripheral with condition "X" cause one Expression evaluation, and
		// the other two reuse its result.
		Map<String, Expression.ResType> disableConditionResultCache = new HashMap<>();
		for(SfrRegister reg:registers) {

			// Write-only registers are never read, so they keep whatever value they already hold.
			if (reg.getAccessPermission().equals("WO")) {
				continue;
			}

			if(reg.getParent() instanceof SfrPeripheral) {

				SfrPeripheral parent = (SfrPeripheral)reg.getParent();
				if ( parent != null ) {

					String disableCondition = parent.getDisableCondition();
					if((disableCondition != null) && (!disableCondition.trim().isEmpty())) {

						disableCondition = disableCondition.trim();
						Expression.ResType res;
						if (disableConditionResultCache.containsKey(disableCondition)) {

							res = disableConditionResultCache.get(disableCondition);
						} else {

							// The condition is evaluated from the model's invisible root, with
							// this view as data source and the time of the last suspend.
							Expression expr = new Expression(this, SfrRegisterModel.getInstance().getInvisibleRoot(), disableCondition, fTimeOfLastSuspend);
							res = expr.getResult();
							disableConditionResultCache.put(disableCondition, res);
						}
						// INVALID skips the read and leaves the register value unchanged. TRUE
						// stores the DISABLE_CONDITION_VALUE marker, which showDetails checks. Any
						// other result falls through to a normal read.
						switch (res) {
						case INVALID:

							//disableCondition could not be evaluated. Don't read
							MCULoggerPlugin.logWarningMessage("com.st.stm32cube.ide.mcu.sfrview", "Failed to evaluate disableCondition '" + disableCondition + "'");
							continue;

						case TRUE:

							//refresh value to disabled in the view if the peripheral is disabled
							reg.setValue(SfrHexOrDecimal.DISABLE_CONDITION_VALUE);
							continue;

						default:

							break;
						}
					}
				}
			}

			// Registers with a read-action flag are skipped unless a forced read is in progress.
			// Both branches only trace and continue. A forced read bypasses this skip for every
			// register in the list, not only the one whose address was forced.
			if (reg.getReadActionFlag() && forceReadAddress == null) {

				String sReadAction = reg.getReadAction();
				if ("".equals(sReadAction)) {
					TRACE("Reg:" + reg.getName() + " Read Action: " + sReadAction +"BITFIELD");
					continue;
				}
				TRACE("Reg:" + reg.getName() + " Read Action: " + sReadAction);
				continue;
			}

			//Read the data immediately, one word of the register's size
			final int bytesToRead;
			String address = SfrViewHelper.getRegisterAddress(reg);
			bytesToRead = SfrViewHelper.getWordSize(reg);
			// Remembers the last register that was actually issued, so skipped registers never
			// become the final read.
			syncReg = reg;

			// Runs on the debug executor when the read completes. A failure, a null or error
			// result, or a byte count other than the word size all store NO_VALUE. For example, a
			// 4-byte register answered with 2 bytes gets NO_VALUE. A null conversion result leaves
			// the old value.
			DataRequestMonitor<MIDataReadMemoryInfo> rm =  new DataRequestMonitor<MIDataReadMemoryInfo>(getExecutor(), null){
				@SuppressWarnings("synthetic-access")
				@Override
				protected void handleCompleted() {
					super.handleCompleted();

					if (!isSuccess()) {
						reg.setValue(SfrHexOrDecimal.NO_VALUE);
					} else {
						MIDataReadMemoryInfo dataReadInfo = getData();
						if ( (dataReadInfo != null) && (!dataReadInfo.isError()) ) {

							MemoryByte[] miMem = dataReadInfo.getMIMemoryBlock();
							if ( miMem.length == bytesToRead ){
								String retVal = SfrViewHelper.rawToValueString(miMem);
								if ( retVal != null) {
									reg.setValue(SfrHexOrDecimal.fromString(retVal));
								}
							} else {
								reg.setValue(SfrHexOrDecimal.NO_VALUE);
							}
						} else {
							reg.setValue(SfrHexOrDecimal.NO_VALUE);
						}
					}
				}
			};

			// The command is queued, not awaited; each register's value is set later by its
			// callback.
			executeReadMemoryCommand(createReadMemoryCommand(address, bytesToRead),rm);

		}

		//Do this the last one to trigger an asynchronous refresh of the screen values only once
		if ( syncReg != null ) {
			readMemory(SfrViewHelper.getRegisterAddress(syncReg), SfrViewHelper.getWordSize(syncReg));
		}
	}

	/**
	 * Request to write a new value (as long) to the given register.
	 * @param sfrReg	The register
	 * @param val		The value which shall be written
	 */
	public void requestWriteRegister(SfrRegister sfrReg, long val)
	{
		// Public entry for editors and widgets. It writes immediately, without checking the debug
		// context.
		TRACE("requestWriteRegister: " +  sfrReg.getName());

		writeRegister(sfrReg, val);
	}


	/**
	 * Private flavor of the writeRegister to directly write the register
	 * @param sfrReg	The register
	 * @param val		The value which shall be written
	 */
	private void writeRegister(SfrRegister sfrReg, long val)
	{
		TRACE("writeRegister: " +  sfrReg.getName());

		//get details - address and size
		String address = SfrViewHelper.getRegisterAddress(sfrReg);
		int bytesToWrite = SfrViewHelper.getWordSize(sfrReg);
		// A missing address or a size of -1 aborts quietly: no write, no error dialog and no
		// readback.
		if ( (address==null ) || address.isEmpty() || -1 == bytesToWrite)	{
			return;
		}

		// The value goes out as hex text, for example 255 becomes "0xff"; leading zeros are not
		// padded.
		final String valStr = "0x" + Long.toHexString(val);

		// On failure, the status message is shown in an error dialog queued on the UI thread. In
		// both cases a readback is queued afterwards.
		DataRequestMonitor<MIDataWriteMemoryInfo> rm =  new DataRequestMonitor<MIDataWriteMemoryInfo>(getExecutor() , null){
			@SuppressWarnings("synthetic-access")
			@Override
			protected void handleCompleted() {
				super.handleCompleted();
				final IStatus status = getStatus();
				if (!isSuccess()) {
					TRACE(sfrReg.getName() + ", write request FAIL...");

					Display.getDefault().asyncExec(new Runnable() {
						@Override
						public void run() {
							MessageDialog.openError(PlatformUI.getWorkbench().getDisplay().getActiveShell(), "Write failed", status.getMessage());
						}
					});
				} else {
					// the write succeeded
					TRACE(sfrReg.getName() + ", write request OK...");
				}
				//always after a write request a read request is done to set the value.
				TRACE(sfrReg.getName() + ", Request readback, All visible...");

				// The readback runs on the UI thread and re-reads all visible registers, not just
				// the one that was written.
				Display.getDefault().asyncExec(new Runnable() {
					@Override
					public void run() {
						readDataForVisibleRegisters();
					}
				});

			}
		};

		//write only the register's word size
		executeWriteMemoryCommand(createWriteMemoryCommand(address, valStr, bytesToWrite),rm);
	}

	/**
	 * "Visible" means every register under an expanded peripheral, whatever the scroll position.
	 * Collapsed peripherals contribute nothing.
	 */
	private List<SfrRegister> getVisibleSfrRegisters() {
		TRACE("getVisibleRegisters");
		// The viewer must be queried on the UI thread, so syncExec fetches the expanded elements
		// and the one-slot array carries the result out of the runnable.
		final Object[][] expanded = new Object[1][];
		Display.getDefault().syncExec(new Runnable() {
			@Override
			public void run() {
				expanded[0] = fTreeView.getExpandedElements();
			}
		});

		List<SfrRegister> expandedRegisters = new ArrayList<>();

		for (Object obj : expanded[0]) {
			if (obj instanceof SfrPeripheral) {
				SfrPeripheral periph = (SfrPeripheral) obj;

				//Read all the registers of an expanded peripheral.
				expandedRegisters.addAll(periph.getChildren().stream().map(child -> (SfrRegister) child).collect(Collectors.toList()));
			}
		}
		return expandedRegisters;
	}

	public void refreshViewer(){
		fTreeView.refresh();
	}

	public void refreshBitButtons(){
		// Re-shows the bit widget for the stored selection with visible true, even if the last
		// showBitButtons call hid it.
		if(( activeBitField != null ) ||( activeRegister != null ))
			showBitButtons(true,activeBitField,activeRegister);
	}

	/**
	 * The refresh makes the label providers redraw values in the new format.
	 */
	public synchronized void setValueFormat(int format){
		this.valueFormat=format;
		getTreeView().refresh();
	}

	/**
	 * Re-reads only the selected register and bypasses the read-action skip while forceReadAddress
	 * is set. The read-action check runs synchronously in readRegisterData, so clearing the
	 * address inside the syncExec runnable after the refresh is early enough. A refresh of all
	 * visible registers follows.
	 */
	public synchronized void forceReadRegister(){
		if(activeRegister == null)
		{
			TRACE("No register selected!!!");
			return ;
		}

		TRACE("Register: " +activeRegister + "; Address: " + activeRegister.getAddress().hexString());

		if (inDebugContext()) {
			forceReadAddress = activeRegister.getAddress();

			ArrayList<SfrRegister> registers = new ArrayList<>();
			registers.add(activeRegister);

			readRegisterData(registers);
			Display.getDefault().syncExec(new Runnable() {
				@Override
				public void run() {
					getTreeView().refresh();
					refreshBitButtons();
					forceReadAddress = null;
					readDataForVisibleRegisters();
				}
			});
		}
	}

	/**
	 * Lets other code ask whether an address is the one being force-read; it returns false
	 * whenever no forced read is running.
	 */
	public synchronized boolean isForcedReadAddress(SfrHexOrDecimal addr){
		if(forceReadAddress != null)
			return forceReadAddress.equals(addr);
		else
			return false;
	}

	public synchronized int getValueFormat(){
		return valueFormat;
	}


	/**
	 * Both operands are evaluated because of the non-short-circuit &. Force read is enabled only
	 * when the flag is set and a matching debug context is active.
	 */
	public void showRdButton(boolean flag){
		if(inDebugContext()&flag)
			actionForceRead.setEnabled(true);
		else
			actionForceRead.setEnabled(false);
	}


	/**
	 * The selection is stored even when visible is false. As a result, a later refreshBitButtons
	 * will show the widget again for the stored register or bit field.
	 */
	public void showBitButtons(boolean visible,SfrBitField bitField, SfrRegister register){
		activeBitField=bitField;
		activeRegister=register;
		if(visible)
		{
			bitsComp.showBitButtons(bitField,register);
		}
		bitsComp.setVisible(visible);
	}


	public void showDetails(SfrTreeNode node) {
		// Cleared first, so a null node, a peripheral group or any other node type leaves the box
		// empty.
		descText.setText(EMPTY_STRING);
		if ( null != node ){
			if( node instanceof SfrRegister){
				SfrRegister reg=(SfrRegister)node;
				String outPut=EMPTY_STRING;
				// The number of tabs differs per label so that the values line up in columns.
				outPut+=Messages.SfrView_REGISTER+":\t\t\t"+reg.getName().trim();
				outPut+="\n"+Messages.SfrView_ADDRESS+":\t\t\t"+reg.getAddress().hexString();
				outPut+="\n"+Messages.SfrView_VALUE+":\t\t\t\t"+reg.getValue().hexString();
				outPut+="\n"+Messages.SfrView_SIZE+":\t\t\t\t"+reg.getSize().intValue();
				outPut+="\n"+Messages.SfrView_RESET_VALUE+":\t\t\t"+reg.getResetValue().hexString();
				outPut+="\n"+Messages.SfrView_RESET_MASK+":\t\t\t"+reg.getResetMask();
				outPut+="\n"+Messages.SfrView_ACCESS_PERMISSION+":\t"+reg.getAccessPermission();
				outPut+="\n"+Messages.SfrView_READ_ACTION+":\t\t"+reg.getReadAction();

				// The disable-condition line appears only when the stored value is the marker set
				// in readRegisterData. "..." is shown when the register's parent is not a
				// peripheral.
				if ( SfrHexOrDecimal.DISABLE_CONDITION_VALUE.equals(reg.getValue()) ) {

					String dcText = "...";
					if (reg.getParent() instanceof SfrPeripheral) {

						SfrPeripheral perip = (SfrPeripheral)reg.getParent();
						dcText = perip.getDisableCondition();
					}

					outPut+="\n"+Messages.SfrView_DISABLE_CONDITION_INHIBITS_READING+":\t"+dcText;
				}

				outPut+="\n\n"+Messages.SfrView_DESCRIPTION+":\n"+reg.getDescription();
				descText.setText(outPut);
			}
			else if(node instanceof SfrPeripheral)
			{
				SfrPeripheral periph=(SfrPeripheral) node;
				String outPut=EMPTY_STRING;
				outPut+=Messages.SfrView_PERIPHERAL+":\t\t"+periph.getName();
				outPut+="\n"+Messages.SfrView_BASE_ADDRESS+":\t"+periph.getBaseAddress().hexString();
				outPut+="\n\n"+Messages.SfrView_DESCRIPTION+":\n"+periph.getDescription();
				descText.setText(outPut);
			}
			else if(node instanceof SfrBitField)
			{
				SfrBitField bf=(SfrBitField) node;
				String outPut=EMPTY_STRING;
				outPut+=Messages.SfrView_BIT_FIELD+":\t\t\t"+bf.getName();
				outPut+="\n"+Messages.LSB+":\t\t\t\t"+bf.getLsb().intValue();
				outPut+="\n"+Messages.MSB+":\t\t\t\t"+bf.getMsb().intValue();
				outPut+="\n"+Messages.SfrView_SIZE+":\t\t\t\t"+bf.getSize().intValue();
				outPut+="\n"+Messages.SfrView_RESET_VALUE+":\t\t\t"+bf.getResetValue().hexString();
				outPut+="\n"+Messages.SfrView_ACCESS_PERMISSION+":\t"+bf.getAccessPermission();
				outPut+="\n"+Messages.SfrView_READ_ACTION+":\t\t"+bf.getReadAction();
				
				// For a bit field, the disable condition comes from two levels up: the register's
				// parent peripheral.
				if ( SfrHexOrDecimal.DISABLE_CONDITION_VALUE.equals(bf.getValue()) ) {

					String dcText = "...";
					
					if(bf.getParent() instanceof SfrRegister) {
						SfrRegister reg = (SfrRegister) bf.getParent();
						
						if (reg.getParent() instanceof SfrPeripheral) {

							SfrPeripheral perip = (SfrPeripheral)reg.getParent();
							dcText = perip.getDisableCondition();	
						}
					}

					outPut+="\n"+Messages.SfrView_DISABLE_CONDITION_INHIBITS_READING+":\t"+dcText;
				}
				
				outPut+="\n\n"+Messages.SfrView_DESCRIPTION+":\n"+bf.getDescription();
				descText.setText(outPut);
			}
			else if(node instanceof SfrDevice)
			{
				SfrDevice dev=(SfrDevice) node;
				String outPut=EMPTY_STRING;
				outPut+=Messages.SfrView_DEVICE+":\t\t"+dev.getName();
				outPut+="\n"+Messages.SfrView_VERSION+":\t"+dev.getVersion();
				outPut+="\n\n"+Messages.SfrView_DESCRIPTION+":\n"+dev.getDescription();
				descText.setText(outPut);
			}
			else if(node instanceof SfrPeriphGroup)
			{
				//embedded case not showing in explanation window, only it's children.
			}
		}
	}

	/**
	 * Passing the focus request to the viewer's control.
	 */
	@Override
	public void setFocus() {
		fTreeView.getControl().setFocus();
	}

	/**
	 * MessageDialog uses the active shell, so call this from the UI thread.
	 */
	public void showErrorDialog(String title,String msg){
		MessageDialog.openError(
				PlatformUI.getWorkbench().getDisplay().getActiveShell(),
				title,
				msg);
	}

	public TreeViewer getTreeView(){
		return this.fTreeView;
	}

	private SfrRegisterModel getRegisterModel() {
		return SfrRegisterModel.getInstance();
	}

	/**
	 * Checks whether a debug context is active and the SfrRegisterModel
	 * shares the same IProject associated with the current launch.
	 * @return  if debug context for current project in model
	 */
	@Override
	public boolean inDebugContext() {
		// Returns true only if the debug flag is set and both projects are non-null and equal. A
		// session for another project does not count, so no reads happen for it.
		IProject projectInDebug = getContextManager().getProject();
		IProject projectInModel = this.getRegisterModel().getCurrentProject();
		if ( fInDebugContext && projectInDebug != null && projectInModel != null
				&& projectInDebug.equals(projectInModel) ){
			return true;
		}
		return false;
	}

	@Override
	public void handleUnsupportedContext() {
		TRACE("handleUnsupportedContext");
		// The model follows workbench selection again unless the Ignore toggle is checked, and the
		// toggle is enabled again.
		fInDebugContext = false;
		this.getRegisterModel().setHandleSelectionChangedEvents(!actionIgnore.isChecked());
		actionIgnore.setEnabled(true);
		refreshGUISynced();
	}

	@Override
	public void handleDebugContext() {
		TRACE("handleDebugContext");
		fInDebugContext = true;
		try
		{
			// A missing project attribute gives an empty name. Selection tracking is turned off
			// and Ignore is disabled for the session, then the model is refreshed for the launched
			// project.
			ILaunchConfiguration config = getContextManager().getActiveLaunchConfiguration();
			String projectName = config.getAttribute(ICDTLaunchConfigurationConstants.ATTR_PROJECT_NAME, EMPTY_STRING);
			IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(projectName);
			if ( project != null )
			{
				this.getRegisterModel().setHandleSelectionChangedEvents(false);
				actionIgnore.setEnabled(false);
				this.getRegisterModel().refresh(project);
			}
		}catch(Exception e)
		{
			// A failure is only logged. updateData and the refresh below still run, and
			// inDebugContext then decides whether any read happens.
			Activator.getDefault().getLog().log(new Status(IStatus.ERROR,"com.st.stm32cube.ide.mcu.sfrview", "Couldn't get project from launch configuration", e)); //$NON-NLS-1$
		}

		// Runs after the model refresh, so the reads use the launched project's registers.
		updateData();

		refreshGUISynced();
	}


	@Override
	protected void refreshGUI() {
		// Unlike refreshGUISynced, this also redraws the bit widget.
		TRACE("refreshGUI");
		getTreeView().refresh();
		refreshBitButtons();
	}

	@Override
	protected void updateData() {
		TRACE("updateData");
		if (inDebugContext()) {
			// This timestamp is handed to every disable-condition Expression built in this batch.
			// Other read paths reuse the last stamp set here.
			fTimeOfLastSuspend = System.currentTimeMillis();
			readRegisterData(getVisibleSfrRegisters());
		}
	}

	@Override
	public void handleResume() {
		TRACE("handleResume");
	}

	/**
	 * Blocks the caller until the tree has refreshed on the UI thread. It does not redraw the bit
	 * widget.
	 */
	private void refreshGUISynced() {
		Display.getDefault().syncExec(new Runnable() {
			@Override
			public void run() {
				getTreeView().refresh();
			}
		});
	}

	/**
	 * Static, so the label providers and listeners can trace through it as well.
	 */
	public static void TRACE(String msg){
		if(TRACE_ON)
		{
			System.out.println("SFR-VIEWER, " + msg);
		}
	}

	@Override
	public void svdModelChanged() {
		getTreeView().setInput(this.getRegisterModel());
		activeRegister = null;
		activeBitField = null;
		bitsComp.setVisible(false);
		descText.setText(EMPTY_STRING);
	}

	/**
	 * Stays 0 until the first updateData in a matching debug context. Java initializes this field
	 * before the constructor body runs, even though it is declared last.
	 */
	private long fTimeOfLastSuspend = 0L;
}
