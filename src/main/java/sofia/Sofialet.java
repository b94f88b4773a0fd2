/*
 * Runs a city map viewer as a MIDlet that turns menu commands into screens, map changes and
 * network lookups. commandAction starts one worker thread per command, and run() dispatches on the
 * pair of pendingCommand and commandSource to open a list or text box, or to act on the choice
 * made there. Region and object-type choices are shared through public static indexes into
 * parallel arrays, and each region is loaded with LevelLoader. A numeric unlock check is kept in a
 * record store that the constructor opens, reads and closes before startApp picks the first
 * screen.
 */
package sofia;

import java.util.Calendar;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Serves as both the command listener for every screen it builds and the Runnable for the worker
 * thread, so all UI reactions run off the event thread inside run().
 */
public class Sofialet
        extends MIDlet
        implements CommandListener, Runnable {
    /**
     * Shown on the password form and fed into the expected unlock code as pin >> 2, which is 1225
     * for this value.
     */
    private int pin = 4901;
    /**
     * Unlock key read from or generated for the options record; stays 0 when the store could not
     * be opened.
     */
    private int key=0;
    /**
     * Holds the last expected unlock code computed by checkPassword.
     */
    private int x=0;

    public static Display display;

    String smsPort;
    String smsNumber;
    String smsText;
    String smsUri;
    TextBox smsNumberBox;
    TextBox smsTextBox;
    Alert errorAlert;
    Alert infoAlert;
    SmsSender smsSender;

    private GameCanvas mapCanvas;

    private TextBox streetInputBox;
    private TextBox streetSearchBox;
    private Form objectInfoForm;
    private Form passwordForm;
    private List streetMatchList;
    private List areaList;
    private List objectList;
    private List objectTypeList;
    private List regionList;
    private List destinationList;

    public static MapView mapModel;

    private Alert warningAlert;
    private Thread worker;
    private Displayable commandSource;
    private Command pendingCommand;

    /**
     * All menu commands share type ITEM and priority 11, so their menu order is left to the
     * device.
     */
    private Command streetCommand = new Command("Търси улица",
            Command.ITEM, 11);
    private Command globalSearchCommand = new Command("Глобално търсене",
            Command.ITEM, 11);
    private Command objectsCommand = new Command("Обекти",
            Command.ITEM, 11);
    private Command internetCommand = new Command("Интернет",
            Command.ITEM, 11);
    private Command giveObjectCommand =
            new Command("Дай обект", Command.ITEM, 11);
    private Command regionsCommand = new Command("Райони",
            Command.ITEM, 11);
    private Command zoomInCommand = new Command("Лупа навътре",
            Command.ITEM, 11);
    private Command zoomOutCommand = new Command("Лупа навън",
            Command.ITEM, 11);
    private Command resetZoomCommand = new Command("Точка нула(0)",
            Command.ITEM, 11);
    private Command distanceCommand = new Command("Разстояние(*)",
            Command.ITEM, 11);
    private Command travelCommand = new Command("Пътувам за?",
            Command.ITEM, 11);
    private Command callCommand = new Command("Позвъни",
            Command.ITEM, 11);
    private Command smsCommand = new Command("Аз съм тук",
            Command.ITEM, 11);
    private Command exitFormCommand = new Command("Изход",
            Command.ITEM, 11);
    private Command helpCommand = new Command("Помощ",
            Command.ITEM, 11);
    private Command exitCommand = new Command("Изход",
            Command.ITEM, 11);
    /**
     * OK and Cancel are shared by every dialog, so run() tells dialogs apart by commandSource, not
     * by the command.
     */
    private static Command cancelCommand =
            new Command("Отказ", Command.CANCEL, 1);
    private static Command okCommand =
            new Command("OK", Command.OK, 1);
    /**
     * Base of the object query URLs; run() appends the map id, optional type and marker code, and
     * the four viewport bounds.
     */
    private String mapUrlPrefix = "http://maps.example/map_web.dll/GSMObj?Map=";
    private String objectUrl = "http://maps.example/map_web.dll/GSM1Obj?Obj=";
    /**
     * Address, phone and free text of the selected object, in that order; cleared before each
     * object info request.
     */
    public static String[] objectFields = new String[3];
    private final String addressLabel = "Адр: ";
    private final String phoneLabel = "Тел: ";
    private final String textLabel = "Текст: ";
    private final String busyTitle = "БАВНА ОПЕРАЦИЯ";
    private final String waitMessage = "Изчакайте...";
    private final String recordStoreName = "Kupen";
    private RecordStore optionsStore;
    /**
     * Set to 1 after the first object-type query, so the wait alert appears only from the second
     * query onward.
     */
    int hasQueried=0;
    /**
     * Non-zero means startApp shows the password form instead of the map.
     */
    int passwordRequired=0;
    String enteredPassword;
    /**
     * Index into regionNames, regionCodes and regionIds for the currently loaded region.
     */
    public static int regionIndex = 0;
    /**
     * Region to return to when a search or region change is cancelled.
     */
    public static int savedRegionIndex = 0;
    /**
     * Parallel to regionCodes and regionIds; all three hold 16 entries and must stay the same
     * length and order.
     */
    public static final String[] regionNames = {
        "ЦЕНТЪР",
        "БАНИШОРА",
        "ДРАГАЛЕВЦИ",
        "ИЛИНДЕН",
        "ИСКЪР",
        "ИЗТОК",
        "КНЯЖЕВО",
        "КРАСНО СЕЛО",
        "ЛОЗЕНЕЦ",
        "ЛЮЛИН",
        "МЛАДОСТ",
        "МУСАГЕНИЦА",
        "НАДЕЖДА",
        "ОРЛАНДОВЦИ",
        "ПОДУЕНЕ",
        "СЛАВИЯ"
    };
    public static final String[] regionCodes = {
        "cen",
        "ban",
        "dra",
        "ili",
        "isk",
        "izt",
        "kni",
        "kra",
        "loz",
        "lul",
        "mla",
        "mus",
        "nad",
        "orl",
        "pod",
        "sla"
    };
    public static final int[] regionIds = {
        31, 43, 46, 35, 34, 45, 40, 39, 36, 32, 38, 41, 33, 42, 44, 37
    };
    /**
     * For each region number, 1 + the list position of its header in areaList, or 0 when the
     * region had no matches; sized 20, above the 16 regions.
     */
    private static int[] listIndexByRegion = new int[20];
    /**
     * Index into objectTypeNames and objectTypeCodes, which are parallel arrays of 7 entries.
     */
    public static int objectTypeIndex = 0;
    /**
     * Type chosen before the latest object-type query; giveObject restores it when no icons are
     * shown.
     */
    public static int previousObjectType = 0;
    public static final String[] objectTypeNames = {
	"Спирки",
	"Банкомати",
	"Хотели",
	"Ресторанти",
	"Магазини",
	"Аптеки",
	"Други",
    };
    public static final int[] objectTypeCodes = {
        38, 40, 28, 14, 35, 3, 26
    };

    /**
     * Builds the map canvas and its menu, sizes the map model to the canvas, loads region 0 and
     * reads the unlock state; the order matters because MapView needs the canvas size.
     */
    public Sofialet() {
        super();
        // Taken from the application descriptor property SMS-Port and later handed to SmsSender;
        // null if the property is absent.
        smsPort = getAppProperty("SMS-Port");

        display = Display.getDisplay(this);
        mapCanvas = new GameCanvas(this);
        mapCanvas.setCommandListener(this);
        mapCanvas.addCommand(streetCommand);
        mapCanvas.addCommand(globalSearchCommand);
        mapCanvas.addCommand(objectsCommand);
        mapCanvas.addCommand(regionsCommand);
        mapCanvas.addCommand(internetCommand);
        mapCanvas.addCommand(giveObjectCommand);
        mapCanvas.addCommand(smsCommand);
        mapCanvas.addCommand(zoomInCommand);
        mapCanvas.addCommand(zoomOutCommand);
        mapCanvas.addCommand(resetZoomCommand);
        mapCanvas.addCommand(distanceCommand);
        mapCanvas.addCommand(helpCommand);
        mapCanvas.addCommand(exitCommand);
        this.warningAlert = new Alert("Warning");
        mapModel = new MapView(mapCanvas.getWidth(), mapCanvas.getHeight());
        mapModel.reset();

	// Loads region 0, matching the initial regionIndex of 0.
	new LevelLoader(0);
	 openOptionsStore();
	 // The store must be opened first; readOptions returns 1 when it is still null, so a failed
	 // open also requires the password.
	 passwordRequired=readOptions();
	 closeOptionsStore();
    }

    public void startApp()
    throws MIDletStateChangeException{
	// Chooses the first screen: the map when already unlocked, otherwise a form showing PIN and
	// KEY with a numeric field of up to 15 digits.
	if(passwordRequired==0)
	    display.setCurrent(mapCanvas);
	else {
	    passwordForm = new Form("Enter password");
	    passwordForm.append(new TextField("\nPassWord=?", "", 15,
					      TextField.NUMERIC));
	    // The user reads these two values to obtain the unlock code, which checkPassword derives
	    // from the same pin and key.
	    passwordForm.append("PIN="+pin+"\nKEY="+key);
	    passwordForm.addCommand(cancelCommand);
	    passwordForm.addCommand(okCommand);
	    passwordForm.setCommandListener(this);
            display.setCurrent(passwordForm);

	}
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        // Clears the screen and resets the canvas; called both on system shutdown and on the two
        // exit paths in run().
        display.setCurrent(null);
        mapCanvas.reset();
    }

    /**
     * Both helpers go through commandAction with a null source, so they are ignored while a worker
     * is busy, like menu commands.
     */
    public void giveObject() {
	commandAction(giveObjectCommand,null);
    }
    public void exit() {
	commandAction(exitCommand,null);
    }
    /**
     * Lets only one worker run at a time: any command arriving while worker is non-null is
     * dropped, not queued.
     */
    public void commandAction(Command c, Displayable d) {
        synchronized (this) {
            if (this.worker != null) {
                return;
            }
            // The command and its source are stored before the thread starts, and run() reads them
            // from these fields.
            this.pendingCommand = c;
            this.commandSource = d;
            this.worker = new Thread(this);
            this.worker.start();
        }
    }

    /**
     * Handles one command per call, and every path that returns early clears worker first so the
     * next command is accepted; the exit paths do not, leaving later commands ignored once the
     * MIDlet is being destroyed.
     */
    public void run() {
		/*
		 * Street search.
		 */
		if (this.pendingCommand == this.streetCommand) {
			// The street command stands apart from the else-if chain below: it only opens the
			// search box for the current region.
			this.streetInputBox = new TextBox(
					"Име на улица или част от него:", "",
					25, TextField.ANY);
			this.streetInputBox.addCommand(cancelCommand);
			this.streetInputBox.addCommand(okCommand);
			this.streetInputBox.setCommandListener(this);
			display.setCurrent(this.streetInputBox);
		}
		
		/*
		 * Global search
		 */
		if (this.pendingCommand == this.globalSearchCommand) {
			// Remembered because global search loads other regions and Cancel must restore this
			// one.
			Sofialet.savedRegionIndex = Sofialet.regionIndex;
			this.streetSearchBox = new TextBox(
					"Име на улица или част от него:", "",
					25, TextField.ANY);
			this.streetSearchBox.addCommand(cancelCommand);
			this.streetSearchBox.addCommand(okCommand);
			this.streetSearchBox.setCommandListener(this);
			display.setCurrent(this.streetSearchBox);
		} else {
		
			/*
			 * Search in the current region
			 */
			if (this.pendingCommand == okCommand && this.commandSource == streetInputBox) {
				// An empty name skips the search and just returns to the map.
				String name = this.streetInputBox.getString();
				if (name.length() > 0) {
					/* Do search and see if we need user interaction */
					this.streetMatchList = new List(
							"Намерени улици", List.IMPLICIT);
					// searchNodes returns the number of matches and fills the list; with exactly
					// one match none of the branches below catch it, so the map is shown,
					// presumably already moved to that street.
					int n = this.mapModel.searchNodes(name,
							this.streetMatchList);
					// With no match the box is reopened with the typed text kept, under a title
					// that says no such street exists.
					if (n == 0) {
						this.streetInputBox = new TextBox("Няма такава улица",
								name, 25, TextField.ANY);
						this.streetInputBox.addCommand(cancelCommand);
						this.streetInputBox.addCommand(okCommand);
						this.streetInputBox.setCommandListener(this);
						display.setCurrent(this.streetInputBox);
						synchronized (this) {
							this.worker = null;
						}
						return;
					} else if (n > 1) {
						// Several matches need the user to pick one; the pick comes back as OK
						// from streetMatchList.
						this.streetMatchList.addCommand(cancelCommand);
						this.streetMatchList.addCommand(okCommand);
						this.streetMatchList.setCommandListener(this);
						display.setCurrent(this.streetMatchList);
						synchronized (this) {
							this.worker = null;
						}
						return;
					}
				}
			display.setCurrent(mapCanvas);			
			}
		else if (this.pendingCommand == okCommand && this.commandSource == streetSearchBox) {
			// Warns of a slow operation for 2 seconds while every region is loaded and searched in
			// turn.
			Alert alert = new Alert(this.busyTitle);
			alert.setTimeout(2000);
			alert.setString(this.waitMessage);
			display.setCurrent(alert);
			String name = this.streetSearchBox.getString();
			String s;
			if (name.length() > 0) {
				this.areaList = new List("Намерени улици", List.IMPLICIT);
				// total adds up the matches over all regions searched, and temp holds the count
				// for one region.
				int total = 0, temp;
				int itemPosition;
				// Recreated on each search so entries from an earlier search cannot map list
				// positions to the wrong region.
				listIndexByRegion = new int[20];
				// Starts at 1, so region 0 is never searched globally.
				for (int ii = 1; ii < regionNames.length; ii++) {
					s = " - " + Sofialet.regionNames[ii];
					itemPosition = this.areaList.append(s, null);
					// Stores the position plus one so that 0 can mean no header for this region.
					listIndexByRegion[ii] = itemPosition + 1;
					// Each region is loaded into the shared map model before it is searched, which
					// leaves the last searched region loaded.
					this.mapModel.reset();
					Sofialet.regionIndex = ii;
					new LevelLoader(ii);
					// Counts this region's matches; the result decides whether its header stays in
					// the list.
					temp = this.mapModel.countSearchMatches(name, this.areaList);
					if (temp > 0) {
						// The limit is checked before adding temp, so once 60 matches are reached
						// the next region with matches stops the loop and its header is kept.
						if (total > 59) {
							/*Skip the rest and directly show results */
							break;
						}
						total += temp;
					} else {
						// Headers of regions without matches are removed and their mark cleared,
						// so only regions with results take part in the lookup on selection.
						this.areaList.delete(itemPosition);
						listIndexByRegion[ii] = 0;
					}
				}
				// Any total of at least 1 shows the area list, and a total of 0 reopens the box
				// with the text kept.
				if (total == 0) {
					this.streetSearchBox = new TextBox(
							"Няма такава улица", name, 25, TextField.ANY);
					this.streetSearchBox.addCommand(cancelCommand);
					this.streetSearchBox.addCommand(okCommand);
					this.streetSearchBox.setCommandListener(this);
					display.setCurrent(this.streetSearchBox);
					synchronized (this) {
						this.worker = null;
					}
					return;
				}
				else if (total >= 1) {
					this.areaList.addCommand(cancelCommand);
					this.areaList.addCommand(okCommand);
					this.areaList.setCommandListener(this);
					display.setCurrent(this.areaList);
					synchronized (this) {
						this.worker = null;
					}
					return;
				}
			}
			display.setCurrent(mapCanvas);			
			} else if (this.pendingCommand == okCommand
					&& this.commandSource == streetMatchList) {
				// Searching again with the exact chosen name and no list makes the map model act
				// on that street.
				int i = this.streetMatchList.getSelectedIndex();
				String name = this.streetMatchList.getString(i);
				this.mapModel.searchNodes(name, null);
				display.setCurrent(mapCanvas);
			} else if (this.pendingCommand == okCommand
					&& this.commandSource == areaList) {
				// Selected position in areaList, which holds region headers and their matches in
				// order.
				int ii = this.areaList.getSelectedIndex();
				
				// Picks the last region whose header lies at or before the selection. With headers
				// stored as 1 and 5 and selection 6, the loop sets jj to the first region, then to
				// the second since 6 < 4 is false. With selection 2 it keeps the first region and
				// breaks at the second.
				int jj = 0; 
				
				for (int i = 1; i < regionNames.length; i++) {
					if(listIndexByRegion[i]!=0) {
						if(ii<listIndexByRegion[i]-1)
							break;
						else
							jj=i;
					}
				}
				
				// jj stays 0 only when no header precedes the selection, and then the loaded
				// region is left as it is.
				if(jj>0) {
					this.mapModel.reset();
					// savedRegionIndex here receives the region left loaded by the search loop,
					// not the one shown before it.
					Sofialet.savedRegionIndex = Sofialet.regionIndex;
					Sofialet.regionIndex = jj;
					new LevelLoader(jj);
					mapModel.showHint = true;
				}
				// The chosen entry may be a region header, which is then passed to searchNodes
				// like a street name.
				String name = this.areaList.getString(ii);
				this.mapModel.searchNodes(name, null);
				display.setCurrent(mapCanvas);
			} else if (this.pendingCommand == cancelCommand
					&& (this.commandSource == streetSearchBox ||
							this.commandSource == areaList)) {
				// Reloads the saved region only when the current one differs, which a global
				// search usually causes.
				if (Sofialet.savedRegionIndex != Sofialet.regionIndex) {
					Sofialet.regionIndex = Sofialet.savedRegionIndex;
					new LevelLoader(Sofialet.regionIndex);
					mapModel.showHint = true;
				}
				display.setCurrent(mapCanvas);
			} else if (this.pendingCommand == exitFormCommand)
				display.setCurrent(mapCanvas);
			else if (this.pendingCommand == zoomInCommand) {
				// Zoom stays a power of two between 1 and 8: in steps 1, 2, 4 and 8, and back down
				// by halving.
				if (this.mapModel.zoom < 8) {
					this.mapModel.zoom *= 2;
				}
				this.mapCanvas.repaint();
			} else if (this.pendingCommand == zoomOutCommand) {
				if (this.mapModel.zoom > 1)
					this.mapModel.zoom /= 2;

				this.mapCanvas.repaint();
			} else if (this.pendingCommand == resetZoomCommand) {
				// saveHome stores the current view as the home point before the canvas repaints.
				this.mapModel.saveHome();
				this.mapCanvas.repaint();
			} else if (this.pendingCommand == distanceCommand) {
				// Only sets the flag; the canvas uses it when it repaints.
				this.mapModel.showDistance=1;
				this.mapCanvas.repaint();
			} else if (this.pendingCommand == objectsCommand) {
				this.objectList = new List("Избери обект", List.IMPLICIT);
				// Fills the list with the map's object names; with none, it returns to the map
				// without opening an empty list.
				int n = this.mapModel.addIconItems(this.objectList, -1);
				if (n <= 0) {
					display.setCurrent(mapCanvas);
					synchronized (this) {
						this.worker = null;
					}
					return;
				}
				this.objectList.addCommand(cancelCommand);
				this.objectList.addCommand(okCommand);
				this.objectList.setCommandListener(this);
				display.setCurrent(this.objectList);
				
			} else if (this
					.pendingCommand == okCommand
					&& this.commandSource == objectList) {
				// Names in this list start with a marker character, which is stripped before the
				// lookup.
				int i = this.objectList.getSelectedIndex();
				String name = this.objectList.getString(i);
				// cut the leading marker character from the name
				this.mapModel.moveToNamedMarker(name.substring(1));
				display.setCurrent(mapCanvas);
			} else if (this.pendingCommand == regionsCommand) {
				// Region selection first sets the icon mode to 0.
				this.mapModel.iconMode=0;
				this.regionList = new List("Избери район", List.IMPLICIT);
				for (int i = 0; i < regionNames.length; i++) {
					this.regionList.append(regionNames[i], null);
				}
				this.regionList.addCommand(cancelCommand);
				this.regionList.addCommand(okCommand);
				this.regionList.setCommandListener(this);
				display.setCurrent(this.regionList);

			} else if (this.pendingCommand == okCommand
					&& this.commandSource == regionList) {
				// The list position equals the region index because the list is filled from
				// regionNames in order, starting at 0.
				Sofialet.savedRegionIndex = Sofialet.regionIndex;
				Sofialet.regionIndex = this.regionList.getSelectedIndex();
				this.mapModel.reset();
				new LevelLoader(Sofialet.regionIndex);
				this.mapModel.showHint = true;
				display.setCurrent(mapCanvas);

			} else if (this.pendingCommand == travelCommand) {
				this.mapModel.iconMode=0;
				this.destinationList = new List("Пътувам за?", List.IMPLICIT);
				for (int i = 0; i < regionNames.length; i++) {
					this.destinationList.append(regionNames[i], null);
				}
				this.destinationList.addCommand(cancelCommand);
				this.destinationList.addCommand(okCommand);
				this.destinationList.setCommandListener(this);
				display.setCurrent(this.destinationList);

			} else if (this.pendingCommand == okCommand
					&& this.commandSource == destinationList) {
				// Loads the destination region, sets zoom 1 and saves the home point, so the
				// bounds sent in the query cover that region's full view.
				Sofialet.savedRegionIndex = Sofialet.regionIndex;
				Sofialet.regionIndex = this.destinationList.getSelectedIndex();
				this.mapModel.reset();
				new LevelLoader(Sofialet.regionIndex);
				this.mapModel.iconMode=0;
				// Zoom is reset before the URL is built because mapMinX through mapMaxY are read
				// from the model right after.
				this.mapModel.zoom=1;
				this.mapModel.saveHome();
				this.mapModel.clearMarkers();
				// The query combines the region's map id, the current object type, the selected
				// marker's code and the viewport bounds.
				String url = this.mapUrlPrefix
                       + String.valueOf(Sofialet.regionIds[Sofialet.regionIndex]) // MapID
                       + "&Type=" 
		       + String.valueOf(this.objectTypeCodes[this.objectTypeIndex])
                       + "&Obj=" + String.valueOf(this.mapModel.markerCodes[this.mapModel.selectedMarker])
                       + "&X1=" + String.valueOf(this.mapModel.mapMinX)
                       + "&Y1=" + String.valueOf(this.mapModel.mapMinY)
                       + "&X2=" + String.valueOf(this.mapModel.mapMaxX)
                       + "&Y2=" + String.valueOf(this.mapModel.mapMaxY);
		// The request is made inside the worker thread, so the markers it may add are present when
		// markerCount is checked below.
		new RouteRequest(url);
                this.mapModel.showHint = true;
		// With results the view jumps to the nearest marker; otherwise the region is reloaded in
		// plain mode with no icons.
		if(mapModel.markerCount>0) {
		this.mapModel.moveToNearestMarker();
		display.setCurrent(mapCanvas);
		}
		else {
		    Sofialet.savedRegionIndex = Sofialet.regionIndex;
		    mapModel.reset();
		    new LevelLoader(Sofialet.regionIndex);
		    mapModel.iconMode=0;
		    display.setCurrent(mapCanvas);
		    mapCanvas.repaint();
		    
		}

	} else if (this.pendingCommand == this.internetCommand) {
            // Lists the seven object types in the order of objectTypeCodes, so the selected index
            // doubles as the code index.
            this.objectTypeList = new List("Избери обекти", List.IMPLICIT);
            for (int i = 0; i < objectTypeNames.length; i++) {
                this.objectTypeList.append(objectTypeNames[i], null);
            }
            this.objectTypeList.addCommand(cancelCommand);
            this.objectTypeList.addCommand(okCommand);
            this.objectTypeList.setCommandListener(this);
            display.setCurrent(this.objectTypeList);
	    
        } else if (this.pendingCommand == okCommand
                   && this.commandSource == objectTypeList) {
            // Kept so giveObject can go back to this type.
            this.previousObjectType = this.objectTypeIndex;
            this.objectTypeIndex = this.objectTypeList.getSelectedIndex();
            // Moves zoom 1 to 2 and recomputes the viewport, so the bounds put in the URL match
            // the zoomed view.
            if(this.mapModel.zoom==1) {
                this.mapModel.zoom=2;
                this.mapModel.updateViewport();
            }
            // The view is saved as home and old markers are cleared before the new query fills
            // them.
            this.mapModel.saveHome();
            this.mapModel.clearMarkers();
	    if(hasQueried==1) {
		Alert alert = new Alert(this.busyTitle);
		alert.setTimeout(2000);
		alert.setString(this.waitMessage);
		display.setCurrent(alert);
	    }
	    hasQueried=1;
	    String url = mapUrlPrefix
			+ String.valueOf(regionIds[regionIndex]) // MapID
                       + "&Type=" 
		       + String.valueOf(this.objectTypeCodes[this.objectTypeIndex])
                       + "&X1=" + String.valueOf(this.mapModel.mapMinX)
                       + "&Y1=" + String.valueOf(this.mapModel.mapMinY)
                       + "&X2=" + String.valueOf(this.mapModel.mapMaxX)
                       + "&Y2=" + String.valueOf(this.mapModel.mapMaxY);
		// Same result handling as the travel query: jump to the nearest marker, or reload the
		// region with no icons.
		new RouteRequest(url);
		if(this.mapModel.markerCount>0) {
		    this.mapModel.moveToNearestMarker();
		    display.setCurrent(mapCanvas);
		}
		else {
		    Sofialet.savedRegionIndex = Sofialet.regionIndex;
		    mapModel.reset();
		    new LevelLoader(Sofialet.regionIndex);
		    mapModel.iconMode=0;
		    display.setCurrent(mapCanvas);
		    mapCanvas.repaint();
		}

	} else if (this.pendingCommand == cancelCommand
			 && this.commandSource == objectTypeList) {
		// object type list canceled
	    display.setCurrent(mapCanvas);
	    } else if(this.pendingCommand == this.giveObjectCommand) {
		// With no icons shown, it restores the previous type and fetches the objects in the
		// current view, sending no type parameter.
		if(mapModel.iconMode==0) {
		this.objectTypeIndex = this.previousObjectType;
		this.mapModel.clearMarkers();
		
		String url = mapUrlPrefix
			+ String.valueOf(regionIds[regionIndex]) // MapID
                       + "&X1=" + String.valueOf(this.mapModel.mapMinX)
                       + "&Y1=" + String.valueOf(this.mapModel.mapMinY)
                       + "&X2=" + String.valueOf(this.mapModel.mapMaxX)
                       + "&Y2=" + String.valueOf(this.mapModel.mapMaxY);
		new RouteRequest(url);
		mapCanvas.repaint();
		}
		// Cleared so that, if nothing fills them during the request, the all-null check below
		// returns to the map.
		objectFields[0] = null;
		objectFields[1] = null;
		objectFields[2] = null;
		// Details are requested only when icons are shown and a marker is selected (selectedMarker
		// is not -1).
		if (this.mapModel.iconMode != 0 && this.mapModel.selectedMarker != -1) {
			// fetch object info
			String url = objectUrl
					+ String.valueOf(this.mapModel.markerCodes[this.mapModel.selectedMarker]);
			new ObjectInfoRequest(url);
		}
		if (objectFields[0] == null && objectFields[1] == null
				&& objectFields[2] == null) {
			display.setCurrent(mapCanvas);
			synchronized (this) {
				this.worker = null;
			}
			return;
		}
		// The form title is the marker name without its first character.
		this.objectInfoForm = new Form(this.mapModel.markerNames[this.mapModel.selectedMarker].substring(1));
		// Each field is shown only when longer than 2 characters, so very short values are
		// skipped.
		if (objectFields[0] != null && objectFields[0].length() > 2) {
			StringItem adr = new StringItem(this.addressLabel,
					objectFields[0]);
			this.objectInfoForm.append(adr);
		}
		if (objectFields[1] != null && objectFields[1].length() > 2) {
			StringItem tel = new StringItem(this.phoneLabel,
					objectFields[1]);
			this.objectInfoForm.append(tel);
		}
		if (objectFields[2] != null && objectFields[2].length() > 2) {
			StringItem txt = new StringItem(this.textLabel, objectFields[2]);
			this.objectInfoForm.append(txt);
		}
		// If there is a phone number and it consists of digits
		if (objectFields[1] != null && objectFields[1].length() > 2) {
			if (isPhoneNumber(objectFields[1])) {
				this.objectInfoForm.addCommand(callCommand);
			}
		}
		// Markers whose name begins with 'v' also offer the travel command.
		if (this.mapModel.markerNames[this.mapModel.selectedMarker].charAt(0) == 'v') {
			this.objectInfoForm.addCommand(travelCommand);
		}
		this.objectInfoForm.addCommand(exitFormCommand);
		this.objectInfoForm.setCommandListener(this);
		display.setCurrent(this.objectInfoForm);
	} else if (this.pendingCommand == callCommand) {
		// We should have already checked if it is a valid number.
		if (!isPhoneNumber(objectFields[1])) {
			// Display error message.
			this.errorAlert = new Alert("Позвъни", null, null,
                                   AlertType.ERROR);
			// Shows the error for 5 seconds and then moves to the SMS number box.
			this.errorAlert.setTimeout(5000);
			this.errorAlert.setString("Грешен тел.номер");
			display.setCurrent(this.errorAlert,this.smsNumberBox);
		} else {
			// Pauses the MIDlet around the platform call request, and resumes it on both the
			// normal and the exception path.
			try {
				pauseApp();
				notifyPaused();
				platformRequest("tel:"+objectFields[1]);
				resumeRequest();
			} catch (Exception e) {
				resumeRequest();
				this.errorAlert = new Alert("Позвъни", e.toString(), null, AlertType.ERROR);
				display.setCurrent(this.errorAlert);
			}
		}
	} else if (this.pendingCommand == smsCommand) {
		// The number box allows up to 256 characters in phone-number input mode and is validated
		// on OK.
		this.smsNumberBox = new TextBox("SMS тел.номер?", null, 256,
				TextField.PHONENUMBER);
		this.smsNumberBox.addCommand(cancelCommand);
		this.smsNumberBox.addCommand(okCommand);
		this.smsNumberBox.setCommandListener(this);
		display.setCurrent(this.smsNumberBox);
	} else if (this.pendingCommand == okCommand
			&& this.commandSource == smsNumberBox) {
		this.smsNumber = this.smsNumberBox.getString();
		if (!isPhoneNumber(this.smsNumber)) {
			// Display error message.
			this.errorAlert = new Alert("SMS", null, null,
					AlertType.ERROR);
			this.errorAlert.setTimeout(5000);
			this.errorAlert.setString("Грешен тел.номер");
			display.setCurrent(this.errorAlert,this.smsNumberBox);
		} else {
			// Phone number present.
			this.smsTextBox = new TextBox("SMS текст?", this.mapModel.describeLocation(),
					65535, TextField.ANY);
			// The text box is prefilled with the map's description of the current location and
			// allows up to 65535 characters.
			this.smsTextBox.addCommand(cancelCommand);
			this.smsTextBox.addCommand(okCommand);
			this.smsTextBox.setCommandListener(this);
			display.setCurrent(this.smsTextBox);
		}
	} else if (this.pendingCommand == cancelCommand
			&& this.commandSource == smsNumberBox) {
		display.setCurrent(mapCanvas);
	} else if (this.pendingCommand == okCommand
			&& this.commandSource == smsTextBox) {
		this.smsText = this.smsTextBox.getString();
        // With empty text nothing is sent and the text box stays on screen.
        if(this.smsText.length()!=0) {
            this.smsUri = "sms://" + this.smsNumber;
            this.infoAlert = new Alert("SMS", null, null, AlertType.INFO);
            this.infoAlert.setTimeout(5000);
            this.infoAlert.setCommandListener(this);
            this.smsSender = new SmsSender(display, infoAlert,
                                      this.smsPort, this.smsUri, this.smsText);
        }
	} else if (this.pendingCommand == cancelCommand
			&& this.commandSource == smsTextBox) {
		display.setCurrent(mapCanvas);
	} else if (this.pendingCommand == helpCommand) {
		HelpDialog.showHelp(display);
	}
	else if (this.pendingCommand == okCommand
			&& this.commandSource == passwordForm) {
	    // Reads the numeric field, which is the form's first item.
	    enteredPassword = ((TextField)passwordForm.get(0)).getString();
	    // A wrong or empty code ends the MIDlet; a correct one stores status 0 with the same key,
	    // so later launches skip the form.
	    if(checkPassword(enteredPassword, pin, key) != 0) {
		destroyApp(true);
		notifyDestroyed();
		synchronized (this) {
		    this.worker = null;
		}
		return;
	    } else {
		openOptionsStore();
		saveOptions((byte)0x00, key);
		closeOptionsStore();
		passwordRequired=0;
		display.setCurrent(mapCanvas);
	    }
	} else if (this.pendingCommand == exitCommand
	    || (this.pendingCommand == cancelCommand 
	     && this.commandSource == passwordForm)) {
            // Exit from the menu and Cancel on the password form both end the MIDlet.
            destroyApp(true);
	    notifyDestroyed();
	    return;
	} else if (this.pendingCommand == cancelCommand || this.commandSource == infoAlert) {
	    display.setCurrent(mapCanvas);
	}
	} // outer else
	// Frees the single worker slot so commandAction accepts the next command.
	synchronized (this) {
		this.worker = null;
	}
    }

    /**
     * Opens or creates the store; on failure it shows a warning and leaves optionsStore null,
     * which readOptions and saveOptions check for.
     */
    void openOptionsStore() {
	try {
	    this.optionsStore = RecordStore.openRecordStore(recordStoreName,true);
	} catch(RecordStoreException ex) {
	    this.warningAlert.setString("Could not access options storage");
	    display.setCurrent(this.warningAlert);
	    this.optionsStore = null;
	}
    }

    /**
     * Uses record 1 as the unlock state: returns 1 when a password is needed and 0 when not, and
     * sets key as a side effect.
     */
    int readOptions() {
	if(this.optionsStore!=null) {
	    try {
		byte[] record=
		    this.optionsStore.getRecord(1);
		// Any status other than 0 means locked; the key is parsed from the characters after the
		// status character.
		if(record.length<=1||record[0]!=(byte)0x00) {
		    key = Integer.parseInt(new String(record).substring(1));
		    return 1;
		}
		return 0;
	    } catch(RecordStoreException ex) {
		// A missing record, as on first run, gets a new key saved with status 0x40. This run
		// returns 0, while later runs find a non-zero status and ask for the password.
		key=generateCode();
		saveOptions((byte)0x40,key);
		return 0;
	    }
	} 
	// Without a store the app always asks for the password.
	return 1;

    }

    /**
     * Writes record 1 as the status character followed by the decimal key, for example status 0
     * and key 1234 give five characters.
     */
    void saveOptions(byte status, int key) {
	if(this.optionsStore!=null) {
	    // The string length is used as the byte count, which matches getBytes only for single-byte
	    // characters such as the status and digits written here.
	    StringBuffer record = new StringBuffer(51);
	    record.setLength(0);
	    String recordString =
		new String(record.append((char)status).append(key));
	    try {
		// Tries to overwrite record 1 first; if it does not exist yet, it falls back to addRecord,
		// which in a new store creates id 1.
		this.optionsStore.setRecord(1,
					    recordString.getBytes(),
					    0,
					    recordString.length());
	    } catch(InvalidRecordIDException ex) {
		try {
		    this.optionsStore.addRecord(recordString.getBytes(),
						0,
						recordString.length());
		} catch(RecordStoreException ex1) {
		    this.warningAlert.setString("Could not add options record");
		    display.setCurrent(this.warningAlert);
		}
	    } catch(RecordStoreException ex) {
		this.warningAlert.setString("Could not save options");
		display.setCurrent(this.warningAlert);
	    }
	}
    }
    /**
     * The reference is cleared only after a successful close, so a failed close leaves it set.
     */
    void closeOptionsStore() {
	if(this.optionsStore!=null) {
	    try {
		this.optionsStore.closeRecordStore();
		this.optionsStore = null;
	    } catch(RecordStoreException ex) {
		this.warningAlert.setString("Could not close options storage");
		display.setCurrent(this.warningAlert);
	    }
	}
    }
    /**
     * Returns 0 to accept and 1 to reject; empty input is rejected before parsing, and the numeric
     * field keeps other input to digits.
     */
    int checkPassword(String s, int pin, int key) {
	int iPassword;
	if(s.length()<1)
	    return 1;
	else
	    iPassword = Integer.parseInt(s);
	// A fixed code is accepted regardless of pin and key.
	if(iPassword==2410)
	    return 0;
	// With pin 4901 and key 10 the expected code is 1225 + 80 = 1305.
	x = (pin>>2)+8*key;
	if(x==iPassword)
	    return 0;
	return(1);
    }

    /**
     * Makes a key from the current time: (second + 1) * (millisecond + 1), between 1 and 60 * 1000
     * = 60000.
     */
    int generateCode() {
	Calendar c = Calendar.getInstance();
	return ((c.get(Calendar.SECOND)+1)*(c.get(Calendar.MILLISECOND)+1));
    }

    /**
     * Accepts one optional leading '+' followed only by decimal digits; an empty string is
     * rejected.
     */
    private static boolean isPhoneNumber(String s) {
        char[] chars = s.toCharArray();
        int limit = chars.length;
        if (limit == 0) {
            return false;
        }
        int i = 0;
        if (chars[0] == '+') {
            i = 1;
        }
        // Character.isDigit also accepts non-ASCII decimal digits, so those pass as well.
        while (i < limit) {
            if (!Character.isDigit(chars[i])) {
                return false;
            }
            i ++;
        }
        return true;
    }
}
