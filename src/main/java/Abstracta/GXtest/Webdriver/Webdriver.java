package Abstracta.GXtest.Webdriver;

import Abstracta.GXtest.Webdriver.Inspector.ControlNameFilterObject;
import Abstracta.GXtest.Webdriver.Inspector.ControlNameHelper;
import Abstracta.GXtest.Webdriver.Inspector.InspectorResult;
import Abstracta.GXtest.Webdriver.Results.ResultType;
import Abstracta.GXtest.Webdriver.Results.Step;
import Abstracta.GXtest.Webdriver.Results.XMLReporter;

import io.appium.java_client.android.AndroidDriver;
import io.appium.java_client.ios.IOSDriver;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UncheckedIOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.openqa.selenium.By;
import org.openqa.selenium.Dimension;
import org.openqa.selenium.InvalidArgumentException;
import org.openqa.selenium.Keys;
import org.openqa.selenium.MutableCapabilities;
import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.NoSuchFrameException;
import org.openqa.selenium.NoSuchWindowException;
import org.openqa.selenium.OutputType;
import org.openqa.selenium.StaleElementReferenceException;
import org.openqa.selenium.TimeoutException;
import org.openqa.selenium.UnexpectedAlertBehaviour;
import org.openqa.selenium.UnhandledAlertException;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebDriverException;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.chrome.ChromeOptions;
import org.openqa.selenium.edge.EdgeDriver;
import org.openqa.selenium.edge.EdgeOptions;
import org.openqa.selenium.firefox.FirefoxDriver;
import org.openqa.selenium.firefox.FirefoxOptions;
import org.openqa.selenium.ie.InternetExplorerDriver;
import org.openqa.selenium.ie.InternetExplorerOptions;
import org.openqa.selenium.interactions.Actions;
import org.openqa.selenium.json.Json;
import org.openqa.selenium.remote.RemoteWebDriver;
import org.openqa.selenium.support.ui.FluentWait;
import org.openqa.selenium.support.ui.Select;
import org.openqa.selenium.support.ui.WebDriverWait;

public class Webdriver {
	private static final String LOCAL_HUB_URL_TEMPLATE = "http://localhost:%d/wd/hub";
	private static final int DEFAULT_SELENIUM_PORT = 4444,
			DEFAULT_APPIUM_PORT = 4723;

	private static Map<String, Keys> KEYS_MAP = buildKeysMap();

	/**
	 * Every Keys constant is keyed as "{NAME}", e.g. "{ENTER}". Short aliases are added below,
	 * e.g. "{BKSP}" maps to BACK_SPACE, and a later put overrides an earlier one.
	 */
	private static final Map<String, Keys> buildKeysMap() {
		Map<String, Keys> ret = Arrays.stream(Keys.values())
				.collect(Collectors.toMap(k -> "{" + k.name() + "}", k -> k));

		addKeyMap("BACKSPACE",		Keys.BACK_SPACE,		ret);
		addKeyMap("BKSP",			Keys.BACK_SPACE,		ret);
		addKeyMap("BS", 			Keys.BACK_SPACE,		ret);
		addKeyMap("DEL", 			Keys.DELETE,			ret);
		addKeyMap("EQUAL", 			Keys.EQUALS,			ret);
		addKeyMap("ESC", 			Keys.ESCAPE,			ret);
		addKeyMap("INS", 			Keys.INSERT,			ret);
		addKeyMap("PGDN", 			Keys.PAGE_DOWN,			ret);
		addKeyMap("PGUP", 			Keys.PAGE_UP,			ret);

		return ret;
	}

	private static final void addKeyMap(String id, Keys key, Map<String, Keys> map) {
		map.put("{" + id + "}", key);
	}

    private boolean running = false;
    Instant startTime;

    private RemoteWebDriver driver;
    private Utils.Browser browser;
    private URL remoteUrl;
    private String baseUrl = "";
    private String uploadFileBasePath = "";
    private MutableCapabilities driverOptions;
    private MutableCapabilities addedCapabilities = new MutableCapabilities();

    /**
     * Values are seconds. The implicit timeout also bounds each execAction and execFunction
     * attempt; the explicit timeout applies only to the Wait commands.
     */
    private double explicitWaitTimeout = 10; 		// 10 seconds
	private double implicitWaitTimeout = 2; 		// 2 seconds
	private double pageLoadTimeout = 60; 			// 60 seconds

    /**
     * Maps each alias to a window handle and is filled by updateWindows; "win_ser_local" is the
     * first handle seen.
     */
    private Map<String, String> windows = new HashMap<>();
	private boolean iframe = false;
	/**
	 * Ids of frames entered, pushed and popped by switchFrameImpl. iframe tells whether the last
	 * switch landed inside a frame.
	 */
	private Stack<String> frames = new Stack<>();

    private XMLReporter _xmlReporter;
    
    /**
     * 0 means a single attempt with no retry.
     */
    private int maxRetries = 0;
	private int onRetryDelay = 2; 					// 2 seconds

    private String byControlNameJS = "";
    private String waitGXJS = "";
	private Utils.CommandsSaveMode screenshotMode = Utils.CommandsSaveMode.OnError;
	private Utils.CommandsSaveMode htmlMode = Utils.CommandsSaveMode.OnError;
	
	private String driverArguments = "";
	
	/**
	 * Arguments are split on single spaces, so no argument can contain a space. "a  b" yields "a",
	 * "" and "b".
	 */
	private ArrayList<String> getArgumentsArray() {
		ArrayList<String> argsArray = new ArrayList<>();
		if (!Utils.isNullOrEmpty(driverArguments)) {
			Logger.LogInfo(String.format("Start arguments: '%s'", driverArguments));
			for (String arg : driverArguments.split(" "))
				argsArray.add(arg);
		}
		return argsArray;
	}
	
	public void setXmlReporterFilePath(String Path) {
		_xmlReporter = new XMLReporter(Path);
		Logger.LogInfo("Reporter file path: " + Path);
	}

	/**
	 * The name must match a Utils.CommandsSaveMode constant exactly. An unknown name keeps the
	 * previous mode.
	 */
	public void setScreenshotMode(String Mode) {
		Logger.LogInfo("Set screenshot mode: " + Mode);
		try {
			screenshotMode = Utils.CommandsSaveMode.valueOf(Mode);
		} catch (Exception e) {
			Logger.LogError(String.format("Could not recognize %s as a valid mode. Check the spelling.", Mode));
		}
		Logger.LogInfo("Current screenshot mode: " + screenshotMode);
	}

	public void setHtmlMode(String Mode) {
		Logger.LogInfo("Set HTML mode: " + Mode);
		try {
			htmlMode = Utils.CommandsSaveMode.valueOf(Mode);
		} catch (Exception e) {
			Logger.LogError(String.format("Could not recognize %s as a valid mode. Check the spelling.", Mode));
		}
		Logger.LogInfo("Current HTML mode: " + htmlMode);
	}
	
	@Override
	public void finalize() {
		try {
			destroy(true);
		} catch (Exception e) {
			Logger.LogError("Destroy Exception: " + e.toString());
		}
    }

    public void setBrowser(String browser) {
		Logger.LogInfo("Set browser: " + browser);
        this.browser = Utils.GetBrowserFromString(browser);
        Logger.LogInfo("Current browser: " + this.browser.toString());
        InitializeDriverOptions();
	}

    /**
     * Every local browser accepts insecure certificates and ignores unexpected prompts, which
     * leaves alerts open for the alert commands.
     */
    private void InitializeDriverOptions() {
        switch (browser) {
            case Chrome:
                ChromeOptions chromeOptions = new ChromeOptions();
                chromeOptions.setAcceptInsecureCerts(true);
                chromeOptions.setUnhandledPromptBehaviour(UnexpectedAlertBehaviour.IGNORE);
                driverOptions = chromeOptions;
                break;
            case Firefox:
                FirefoxOptions firefoxOptions = new FirefoxOptions();
                firefoxOptions.setAcceptInsecureCerts(true);
                firefoxOptions.setUnhandledPromptBehaviour(UnexpectedAlertBehaviour.IGNORE);
                driverOptions = firefoxOptions;
                break;
			case EdgeLegacy:
				driverOptions = new EdgeOptions();
				driverOptions.setCapability("unhandledPromptBehavior",
						UnexpectedAlertBehaviour.IGNORE);
				break;
			case Edge:
				driverOptions = new com.microsoft.edge.seleniumtools.EdgeOptions();
				driverOptions.setCapability("unhandledPromptBehavior",
						UnexpectedAlertBehaviour.IGNORE);
				break;
            case IE:
                var ieOptions = new InternetExplorerOptions();
                ieOptions = ieOptions.ignoreZoomSettings();
                ieOptions = ieOptions.introduceFlakinessByIgnoringSecurityDomains();
                ieOptions.setUnhandledPromptBehaviour(UnexpectedAlertBehaviour.IGNORE);
                driverOptions = ieOptions;
                break;
            case Remote:
                driverOptions = new MutableCapabilities();
                break;
            case Android:
            case iOS:
                driverOptions = new MutableCapabilities();
                // Mobile runs always target the local Appium port 4723, replacing any remote URL
                // set earlier.
                setRemoteWebDriver(String.format(LOCAL_HUB_URL_TEMPLATE, DEFAULT_APPIUM_PORT));
                break;
            default:
				throw new IllegalArgumentException(String.format("Unsupported browser '%s'", browser));
        }
    }

    public String getBrowser() {
        return this.browser.toString();
    }

    /**
     * Non-mobile browsers become Remote; mobile ones keep their type and only change the target
     * URL. A malformed URL throws IllegalArgumentException.
     */
    public void setRemoteWebDriver(String url) {
        if (!isMobile()) {
            setBrowser("remote");
        }
        try {
            this.remoteUrl = new URL(url);
		} catch (MalformedURLException e) {
			throw new IllegalArgumentException("Invalid url " + url, e);
		}
		Logger.LogInfo("Remote web driver set: " + this.remoteUrl);
	}

    public String getBaseURL() {
        return this.baseUrl;
    }

    public void setBaseURL(String url) {
        this.baseUrl = url;
		Logger.LogInfo("Base URL set: " + this.baseUrl);
    }

    private boolean isMobile() {
        return (this.browser == Utils.Browser.Android || this.browser == Utils.Browser.iOS);
    }

    /**
     * "true" and "false", in any case, are stored as booleans, e.g. "TRUE" becomes true; other
     * values stay strings. They are kept apart from driverOptions, which setBrowser builds anew, and
     * merged into them when start() opens the session, so a capability added at any time before
     * start, even before choosing the browser or hub, reaches that session.
     */
    public void addCapability(String capabilityName, String capabilityValue) {
        String capValueLower = capabilityValue.toLowerCase();
        if (capValueLower.equals("true") || capValueLower.equals("false")) {
            boolean capValueBool = Boolean.parseBoolean(capValueLower);
            this.addedCapabilities.setCapability(capabilityName, capValueBool);
        } else {
            this.addedCapabilities.setCapability(capabilityName, capabilityValue);
        }
        Logger.LogInfo(String.format("Capability added: %s = %s", capabilityName, capabilityValue));
    }
    
    public void setArguments(String Arguments) {
		if (!Utils.isNullOrEmpty(Arguments)) {
			driverArguments = Arguments;
		}
    }
    
    public void start() {
		this.running = true;
		Logger.LogInfo(String.format("This test will run in %s browser.", browser));

		if (browser == null) {
			setRemoteWebDriver(String.format(LOCAL_HUB_URL_TEMPLATE, DEFAULT_SELENIUM_PORT));
		}

		this.driver = getDriverFor(browser);

		_xmlReporter.ReportBrowserAndVersion(browser.toString(), GetBrowserVersionFromCapabilities());
	    Logger.LogInfo(GetBrowserInfo());
		// Timeouts set before start were only stored; they reach the driver here.
		setImplicitWaitTimeout(implicitWaitTimeout);
		Logger.LogInfo(String.format("Implicit timeout: %.0f seconds.", implicitWaitTimeout));
		setPageLoadTimeout(pageLoadTimeout);
		Logger.LogInfo(String.format("Page load timeout: %.0f seconds.", pageLoadTimeout));
		// Aliases from a previous session do not refer to this driver's handles.
		windows.clear();
    }

    /**
     * The casts rely on InitializeDriverOptions having built the option type for the same browser.
     * Arguments and added capabilities are loaded here, before the driver launches, because launch
     * is when they are read.
     */
    private RemoteWebDriver getDriverFor(Utils.Browser browser) {
		loadArguments();
		this.driverOptions.merge(this.addedCapabilities);
        switch (browser) {
            case Chrome:
                return new ChromeDriver((ChromeOptions) this.driverOptions);
            case Firefox:
				// The Firefox driver log goes to firefoxLog.log, relative to the working
				// directory.
				System.setProperty("webdriver.firefox.logfile", "firefoxLog.log");
                return new FirefoxDriver((FirefoxOptions) this.driverOptions);
            case EdgeLegacy:
                return new EdgeDriver((EdgeOptions) this.driverOptions);
            case Edge:
				return new com.microsoft.edge.seleniumtools.EdgeDriver(this.driverOptions);
            case IE:
                return new InternetExplorerDriver((InternetExplorerOptions) this.driverOptions);
            case Remote:
                return new RemoteWebDriver(this.remoteUrl, this.driverOptions);
            case Android:
				return new AndroidDriver<>(this.remoteUrl, this.driverOptions);
			case iOS:
				return new IOSDriver<>(this.remoteUrl, this.driverOptions);
            default:
                throw new IllegalArgumentException("Invalid browser " + browser);
        }
	}
	
	/**
	 * Only Chrome, Firefox and Edge receive arguments; other browsers ignore them. Empty pieces
	 * left by repeated spaces are skipped.
	 */
	private void loadArguments() {
		ArrayList<String> arguments = getArgumentsArray();
		if (arguments != null && arguments.size() > 0) {
			for (String argument : arguments) {
				if(!Utils.isNullOrEmpty(argument)) {
					switch (this.browser) {
					case Chrome:
						((ChromeOptions) driverOptions).addArguments(argument);
						break;
					case Firefox:
						((FirefoxOptions) driverOptions).addArguments(argument);
						break;
					case Edge:
						((com.microsoft.edge.seleniumtools.EdgeOptions) driverOptions).addArguments(argument);
						break;
					default:
						break;
					}
				}
			}
		}
	}

    /**
     * The running flag makes repeated calls no-ops.
     */
    public void end() {
		if (running) {
			destroy(false);
			running = false;
		}
	}

    /**
     * Quits without the readiness wait and swallows any error.
     */
    public void silentEnd() {
        if (running) {
			try {
				destroy(true);
			} catch (Exception ignored) {
			}
			running = false;
        }
    }

    /**
     * A normal end waits for the page to be ready before quitting; disposal skips that wait.
     */
    private void destroy(boolean onDispose) {
		if (driver != null) {
			if (!onDispose)
				waitGeneXus();
			driver.quit();
		}
    }

    public void maximize(){
		execAction(
			"Maximize()",
			() -> {
				if (driver != null && !isMobile()) {
					driver.manage().window().maximize();
					Logger.LogInfo("Browser maximized");
				}
			},
			false
		);
    }

    public void setWindowSize(int Width, int Height){
		execAction(
			formatCommand("SetWindowSize", Integer.toString(Width), Integer.toString(Height)),
			() -> {
				try {
					if (driver != null && browser != Utils.Browser.Android && browser != Utils.Browser.iOS) {
						driver.manage().window().setSize(new Dimension(Width, Height));
						Logger.LogInfo(String.format("Browser size set to %dx%d", Width, Height));
					}
				} catch (Exception e) {
					Logger.LogError("Set window size failed: " + e.getMessage());
				}
			},
			false
		);
    }

    public void pauseFor(double seconds){
		execAction(
			formatCommand("PauseFor", String.format("%.0f", seconds)),
			() -> {
				try {
					Thread.sleep(Utils.secsToMillis(seconds));
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			},
			false
		);
    }

    public void takeScreenshot(String filePath, int imageFormat){
		execAction(
			formatCommand("TakeScreenshot", filePath),
			() -> {
				File scrFile = driver.getScreenshotAs(OutputType.FILE);
				try {
					Files.copy(scrFile.toPath(), Paths.get(filePath), StandardCopyOption.REPLACE_EXISTING);
				} catch (IOException e) {
					throw new UncheckedIOException(e);
				}
			},
			false
		);
	}

    /**
     * ("Click", "Btn", "2") gives "Click(Btn,2)". Arguments are not escaped, so a comma inside one
     * is indistinguishable from a separator.
     */
    private String formatCommand(String commandName, String... args){
		return commandName + "(" + String.join(",", args) + ")";
    }

    private void execAction(String actionNameAndParams, Runnable action) {
		execAction(actionNameAndParams, () -> action.run(), true);
    }

    /**
     * Runs one reported step with maxRetries + 1 attempts (the default 0 gives a single attempt)
     * and onRetryDelay seconds between attempts. Within one attempt the WebDriverWait re-runs the
     * action while it throws NoSuchElementException, for up to implicitWaitTimeout seconds, so an
     * action can execute more than once. The cast to long drops fractions: 2.9 gives a 2 second
     * wait.
     */
    private void execAction(String actionNameAndParams, Runnable action, boolean waitGeneXus) {

		Step commandResult = new Step(actionNameAndParams);

		// startTime is a shared field that processAndReportCommand reads for Elapsed. The span
		// covers all attempts and retry delays.
		startTime = Instant.now();
		int retriesMade = 0;

		Logger.LogCommand(String.format("%s started", actionNameAndParams));

		while (commandResult.Result != ResultType.OK && (retriesMade <= maxRetries)){
			try {
				WebDriverWait wait = new WebDriverWait(this.driver, (long) this.implicitWaitTimeout);

				wait.until(t -> {
					action.run();
					postActionProcessing(waitGeneXus);
					commandResult.Result = ResultType.OK;
					return true;
				});
			} catch (Exception ex) {
				// Only the final attempt reports the failure, with evidence, and throws. Earlier
				// failures leave no trace apart from the delay.
				if (retriesMade == maxRetries) {
					Logger.LogError(ex.getMessage());
					processError(ex, commandResult);
					processAndReportCommand(commandResult, Utils.CommandType.Action);
					throw new RuntimeException(String.format("Command %s failed", commandResult.NameAndParams), ex);
				} else {
					try {
						Thread.sleep(Utils.secsToMillis(this.onRetryDelay));
					} catch (InterruptedException e) {
						// Ignora interrupção
					}
				}
			}
			retriesMade++;
		}

		// Reached only after success, because the last failed attempt throws. The failure path has
		// already reported, so each step is reported once.
		processAndReportCommand(commandResult, Utils.CommandType.Action);
    }

    private void postActionProcessing(boolean waitGeneXus) {
        if (waitGeneXus) {
            waitGeneXus();
            updateWindows();
        }
    }

	/**
	 * Reconciles the alias map with the open handles, one handle per call: each loop stops after a
	 * single removal or addition. Stopping right after the in-loop remove also keeps the iterator
	 * from being used again. Errors are swallowed, so window tracking never fails a command.
	 */
	private void updateWindows() {
		try {
			Set<String> actualWindows = this.driver.getWindowHandles();
			int virtualWindows = windows.size();

			if (virtualWindows != actualWindows.size()) {
				if (virtualWindows > actualWindows.size()) {
					// A tab has been removed
					for (Map.Entry<String, String> entry : windows.entrySet()) {
						if (!actualWindows.contains(entry.getValue())) {
							windows.remove(entry.getKey());
							break;
						}
					}
				} else {
					// A tab has been added
					for (String winHandle : actualWindows) {
						if (!windows.containsValue(winHandle)) {
							if (windows.size() == 0) {
								// The first tracked handle is "win_ser_local". Later ones are
								// "win_ser_" plus the current map size, so the third tracked tab
								// is "win_ser_2", or the next number not in use when a closed tab
								// left that alias to a window still open.
								windows.put("win_ser_local", winHandle); 	// local tab
							} else {
								int aliasNumber = windows.size();
								while (windows.containsKey("win_ser_" + aliasNumber))
									aliasNumber++;
								windows.put("win_ser_" + aliasNumber, winHandle);
							}
							break;
						}
					}
				}
			}
		} catch (Exception ignored) {}
	}

    private Object execFunction(String functionNameAndParams, Supplier<Object> function) {
		return execFunction(functionNameAndParams, function, true);
	}

	/**
	 * Same retry scheme as execAction, but the readiness wait runs once before the function
	 * instead of after it, and the returned value is stored in Obtained.
	 */
	private Object execFunction(String functionNameAndParams, Supplier<Object> function, boolean waitGeneXus) {
		Object functionResult = null;

		Step commandResult = new Step(functionNameAndParams);
		if (waitGeneXus) {
			waitGeneXus();
		}
		startTime = Instant.now();

		Logger.LogCommand(String.format("%s started", functionNameAndParams));

		int retriesMade = 0;
		while (commandResult.Result != ResultType.OK && (retriesMade <= maxRetries)) {
			try {
				WebDriverWait wait = new WebDriverWait(this.driver, (long) this.implicitWaitTimeout);
				// Wrapping the result in Optional makes every completed call count as done.
				// Otherwise until() keeps polling on null or Boolean false, so a check returning
				// false would spin until the timeout. An empty Optional is unwrapped back to null.
				functionResult = wait.until((d) -> Optional.ofNullable(function.get())).orElse(null);
				commandResult.Result = ResultType.OK;
			} catch (Exception ex) {
				if (retriesMade == maxRetries) {
					Logger.LogError(ex.getMessage());
					processError(ex, commandResult);
					processAndReportCommand(commandResult, Utils.CommandType.Function);
					throw new RuntimeException(String.format("Function %s failed", commandResult.NameAndParams), ex);
				} else {
					try {
						Thread.sleep(Utils.secsToMillis(this.onRetryDelay));
					} catch (InterruptedException e) {
						// Ignora interrupção
					}
				}
			}
			retriesMade++;
		}

		commandResult.Obtained = Utils.ResultToString(functionResult);
		processAndReportCommand(commandResult, Utils.CommandType.Function);
		return functionResult;
	}

    public void setImplicitWaitTimeout(double seconds) {
        this.implicitWaitTimeout = seconds;
        if (this.driver != null) {
            this.driver.manage().timeouts().implicitlyWait(Utils.secsToMillis(seconds), TimeUnit.MILLISECONDS);
            Logger.LogInfo(String.format("Implicit wait timeout set to %.0f seconds", this.implicitWaitTimeout));
        }
    }

    public void setExplicitWaitTimeout(double seconds) {
        this.explicitWaitTimeout = seconds;
        Logger.LogInfo(String.format("Explicit wait timeout set to %.0f seconds", this.explicitWaitTimeout));
    }

    public void setPageLoadTimeout(double seconds) {
        this.pageLoadTimeout = seconds;
        if (this.driver != null) {
            this.driver.manage().timeouts().pageLoadTimeout(Utils.secsToMillis(seconds), TimeUnit.MILLISECONDS);
            Logger.LogInfo(String.format("Page load timeout set to %.0f seconds", this.pageLoadTimeout));
        }
    }

	public void setFileUploadBasePath(String BasePath) {
		this.uploadFileBasePath = BasePath;
		if(!Utils.isNullOrEmpty(BasePath)) {
			File directory = new File(BasePath);
			if (!directory.exists())
				Logger.LogWarn(String.format("Directory '%s' set as base path was not found.", BasePath));
			else if(!directory.isDirectory())
				Logger.LogWarn(String.format("Path '%s' is not a directory.", BasePath));
		}
		Logger.LogInfo(String.format("File upload base path set to '%s'",this.uploadFileBasePath));
	}
    
    public void fileUploadByID(String ID, String FileName){
		String filePath = getFullFilePath(FileName);
		sendKeysToElement("FileUploadByID", ID, filePath, driver::findElementById);
	}

	public void fileUploadByName(String Name, String FileName){
		String filePath = getFullFilePath(FileName);
		sendKeysToElement("FileUploadByName", Name, filePath, driver::findElementByName);
	}

	public void fileUploadByCSS(String CSS, String FileName){
		String filePath = getFullFilePath(FileName);
		sendKeysToElement("FileUploadByCSS", CSS, filePath, driver::findElementByCssSelector);
	}

	public void fileUploadByXPath(String XPath, String FileName){
		String filePath = getFullFilePath(FileName);
		sendKeysToElement("FileUploadByXPath", XPath, filePath, driver::findElementByXPath);
	}

	/**
	 * A name that exists as given is used unchanged; otherwise it is resolved against the base
	 * path. A missing file only logs a warning, and the path is still sent.
	 */
	private String getFullFilePath(String FileName) {
		String fullFilePath = FileName;
		File file = new File(FileName);
		if (!file.exists()) {
			fullFilePath = Paths.get(this.uploadFileBasePath, FileName)
					.toString();
		}
		if (!new File(fullFilePath).exists()) {
			Logger.LogWarn(String.format("File '%s' was not found.", fullFilePath));
		}
		return fullFilePath;
	}

	public String getTitle(){
		return (String)execFunction(
            "GetTitle()",
			() -> driver.getTitle()
		);
    }

	public String getAttributeByID(String id, String attribute) {
		return getElementAttribute("GetAttributeByID", id, attribute, driver::findElementById);
	}

	private String getElementAttribute(String actionId, String elementSelector, String attributeName,
			Function<String, WebElement> elementFinder) {
		return (String) execFunction(
                formatCommand(actionId, elementSelector, attributeName),
				() -> elementFinder.apply(elementSelector).getAttribute(attributeName)
			);
	}

    public String getAttributeByName(String name, String attribute) {
        return getElementAttribute("GetAttributeByName", name, attribute, driver::findElementByName);
    }

    public String getAttributeByCSS(String css, String attribute) {
        return getElementAttribute("GetAttributeByCSS", css, attribute, driver::findElementByCssSelector);
    }

    public String getAttributeByXPath(String xPath, String attribute) {
        return getElementAttribute("GetAttributeByXPath", xPath, attribute, driver::findElementByXPath);
    }

	public String getAttributeByLinkText(String linkText, String attribute) {
		return getElementAttribute("GetAttributeByLinkText", linkText, attribute, this::findElementByLinkText);
	}

    public void setAttributeByID(String id, String attribute, String value) {
        setElementAttribute("SetAttributeByID", id, attribute, value, driver::findElementById);
    }

    private void setElementAttribute(String actionId, String elementSelector, String attributeName,
            String attributeValue, Function<String, WebElement> elementFinder) {
        execAction(
				formatCommand(actionId, elementSelector, attributeName, attributeValue),
                () -> driver.executeScript(
                        "arguments[0].setAttribute(arguments[1], arguments[2]);",
                        elementFinder.apply(elementSelector),
                        attributeName,
                        attributeValue
                )
        );
    }

     public void setAttributeByName(String name, String attribute, String value) {
        setElementAttribute("SetAttributeByName", name, attribute, value, driver::findElementByName);
     }

     public void setAttributeByCSS(String css, String attribute, String value) {
        setElementAttribute("SetAttributeByCSS", css, attribute, value, driver::findElementByCssSelector);
     }

     public void setAttributeByXPath(String xPath, String attribute, String value) {
        setElementAttribute("SetAttributeByXPath", xPath, attribute, value, driver::findElementByXPath);
     }

	public void setAttributeByLinkText(String linkText, String attribute, String value) {
		setElementAttribute("SetAttributeByLinkText", linkText, attribute, value, this::findElementByLinkText);
	}

    public String getTextByID(String id) {
        return getElementText("GetTextByID", id, driver::findElementById);
    }

	private String getElementText(String actionId, String elementSelector, Function<String, WebElement> elementFinder) {
		return (String) execFunction(
                formatCommand(actionId, elementSelector),
				() -> elementFinder.apply(elementSelector).getAttribute("innerText")
		);
	}

	public String getTextByName(String name) {
        return getElementText("GetTextByName", name, driver::findElementByName);
	}

	public String getTextByCSS(String css) {
        return getElementText("GetTextByCSS", css, driver::findElementByCssSelector);
	}

	public String getTextByXPath(String xPath) {
        return getElementText("GetTextByXPath", xPath, driver::findElementByXPath);
	}

    public String getTextByLinkText(String linkText) {
        return getElementText("GetTextByLinkText", linkText, this::findElementByLinkText);
    }

    private WebElement findElementByLinkText(String linkText) {
        return driver.findElementByLinkText(linkText);
    }

    public String getValueByID(String id) {
        return getElementValue("GetValueByID", id, driver::findElementById);
    }

	private String getElementValue(String actionId, String elementSelector, Function<String, WebElement> elementFinder) {
		return (String) execFunction(
                formatCommand(actionId, elementSelector),
				() -> elementFinder.apply(elementSelector).getAttribute("value")
			);
	}

	public String getValueByName(String name) {
        return getElementValue("GetValueByName", name, driver::findElementByName);
	}

	public String getValueByCSS(String css) {
        return getElementValue("GetValueByCSS", css, driver::findElementByCssSelector);
	}

	public String getValueByXPath(String xPath) {
        return getElementValue("GetValueByXPath", xPath, driver::findElementByXPath);
	}

	public String getSource(){
		return (String)execFunction(
            "GetSource()",
			() -> driver.getPageSource()
		);
    }

    /**
     * Alert commands skip the readiness wait, which would run page script while the dialog is
     * open.
     */
    public String getAlertText() {
		return (String)execFunction(
            "GetAlertText()",
			() -> driver.switchTo().alert().getText(),
			false
		);
	}

    public void alertAccept() {
		execAction(
            "AlertAccept()",
			() -> driver.switchTo().alert().accept(),
			false
		);
	}

    public void alertDismiss() {
		execAction(
            "AlertDismiss()",
			() -> driver.switchTo().alert().dismiss(),
			false
		);
	}

    public void alertSendKeys(String text) {
		execAction(
				formatCommand("AlertSendKeys", text),
			() -> driver.switchTo().alert().sendKeys(applyKeys(text)),
			false
		);
	}

	/**
	 * Only a whole-string token is translated, and case matters. "{ENTER}" becomes Keys.ENTER,
	 * while "{enter}" and "a{ENTER}" are sent literally.
	 */
	private String applyKeys(String text) {
		return KEYS_MAP.containsKey(text) ? KEYS_MAP.get(text).toString() : text;
	}

    /**
     * The password appears as "****" in the step name, so it stays out of logs and reports. The
     * current page is loaded again with the credentials in its URL (http://user:password@host/path),
     * which the browser answers the server's basic-authentication challenge with.
     */
    public void alertAuth(String userName, String password) {
		execAction(
				formatCommand("AlertAuth", userName, "****"),
				() -> {
					String url = driver.getCurrentUrl();
					int hostStart = url.indexOf("://") + 3;
					driver.navigate().to(url.substring(0, hostStart) + userName + ":" + password + "@" + url.substring(hostStart));
				}
			);
	}

	public void switchWindow(String windowID){
		execAction(
				formatCommand("SwitchWindow", windowID),
				() -> this.driver.switchTo().window(getWindowHandleFor(windowID)),
				false
			);
	}

    /**
     * Resolution order: an empty id gives the last handle; a number gives that position in
     * getWindowHandles order ("1" is the second handle); then a tracked alias. "win_ser_local"
     * gives the first handle even if untracked, any other "win_ser_" name fails, and anything else
     * is used as a raw handle.
     */
    private String getWindowHandleFor(String windowID){
		String ret;

		// The handles are read before updateWindows, so index lookups use this snapshot.
		Set<String> windowHandles = driver.getWindowHandles();
		updateWindows();
		
		if(windowID == null || windowID.isEmpty()){

			ret = getWindowHandleFrom(windowHandles, windowHandles.size() - 1);

		} else {
			try {

				int windowIndex = Integer.parseInt(windowID);
				ret = getWindowHandleFrom(windowHandles, windowIndex);

			} catch(NumberFormatException e) {

				if (windows.containsKey(windowID)) {
					ret = windows.get(windowID);
				} else if (windowID.startsWith("win_ser_")) {
					if ("win_ser_local".equals(windowID)) {
						ret = getWindowHandleFrom(windowHandles, 0);
					} else {
						throw new NoSuchWindowException("Invalid Window ID: " + windowID);
					}
				} else {
					ret = windowID;
				}

			}
		}
		
		return ret;
    }

	/**
	 * The index must lie in [0, size). Otherwise NoSuchWindowException is thrown; an empty id with
	 * no windows asks for index -1.
	 */
	private String getWindowHandleFrom(Collection<String> windowHandles, int index) {
		if (index >= 0 && index < windowHandles.size()) {
			return windowHandles.stream().skip(index).findFirst().orElse(null);
		}
		throw new NoSuchWindowException("Invalid Window ID: " + index);
	}

    /**
     * An empty id closes the current window.
     */
    public void closeWindow(String windowID) {
		execAction(
            formatCommand("CloseWindow", windowID),
			() -> {

					if(windowID != null && !windowID.isEmpty())
					this.driver.switchTo().window(getWindowHandleFor(windowID));

				this.driver.close();
			},
			false
		);
	}

    public void switchFrame(String frameID){
		execAction(
				formatCommand("SwitchFrame", frameID),
			() -> {
				try {
					switchFrameInternal(frameID);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			},
			false
		);
    }

    /**
     * A missing frame gets one retry after 1 second. A second NoSuchFrameException propagates to
     * execAction.
     */
    public void switchFrameInternal(String frameID) throws InterruptedException {
		try {
			switchFrameImpl(frameID);
		} catch(NoSuchFrameException e) {
			Thread.sleep(1000L);
			switchFrameImpl(frameID);
		}
	}

	/**
	 * Accepted forms: null, empty or "relative=top" for the top document; "index=N" for the Nth
	 * frame, e.g. "index=2"; "relative=parent"; anything else is a frame name or id.
	 */
	private void switchFrameImpl(String frame) {

		if (frame == null || frame.isEmpty() || "relative=top".equals(frame))
			this.driver.switchTo().defaultContent();
		else if (frame.startsWith("index="))
			this.driver.switchTo().frame(Integer.parseInt(frame.split("=")[1]));
		else if ("relative=parent".equals(frame)) {
			// On Firefox, leaving the only tracked frame goes straight to the top document instead
			// of through parentFrame.
			if (browser == Utils.Browser.Firefox && iframe && frames.size() == 1)
				this.driver.switchTo().defaultContent();
			else
				this.driver.switchTo().parentFrame();
		} else
			this.driver.switchTo().frame(frame);

		// Asks the page where the switch landed: the id of the enclosing frame element, or null at
		// top level. The id is pushed whenever the switch lands inside a frame, and landing at top
		// level pops one entry.
		String frameId = (String) this.driver.executeScript("if (self.frameElement == undefined) return null; else return self.frameElement.id;");

		if (frameId != null) {
			iframe = true;
			frames.push(frameId);
			Logger.LogInfo(String.format("Got inside frame %s", frameId));
		} else {
			iframe = false;
			if (frames.size() > 0) {
				Logger.LogInfo(String.format("Got outside frame %s. Back to default content.", frames.pop()));
			}
		}
	}

	public void waitByID(String id, boolean visible){
		waitForElement("WaitByID", id, visible, driver::findElementById);
	}

    /**
     * The explicit timeout applies here, nested inside execAction's own wait. visible waits for
     * isDisplayed; otherwise presence is enough.
     */
    private void waitForElement(String actionId, String elementSelector, boolean visible,
			Function<String, WebElement> elementFinder) {
		execAction(
				formatCommand(actionId, elementSelector, String.valueOf(visible)),
				() -> {
					FluentWait<WebDriver> wait = new WebDriverWait(driver, (int) this.explicitWaitTimeout)
							.ignoring(StaleElementReferenceException.class);
					if (visible) {
						wait.until(t -> elementFinder.apply(elementSelector).isDisplayed());
					} else {
						wait.until(t -> elementFinder.apply(elementSelector) != null);
					}
				}
		);
	}

    /**
     * Two-phase wait. It first waits up to 1 second for the page to report busy, so a request
     * started by the previous action is not missed; that wait failing is normal when nothing
     * starts. It then waits up to pageLoadTimeout seconds, truncated to whole seconds, for the
     * page to report ready.
     */
    private void waitGeneXus(){
		readWaitGXFunction();
		try {
			try {
				WebDriverWait wait = new WebDriverWait(this.driver, 1);
				wait.until(t -> !getGeneXusReady());
			} catch (Exception ignored) {
			}
			WebDriverWait wait = new WebDriverWait(this.driver, (int) this.pageLoadTimeout);
			wait.until(t -> getGeneXusReady());

		} catch (TimeoutException e) {
			throw new TimeoutException("Exception waiting page ready: " + e.getMessage());
		} catch (Exception e) {
			Logger.LogError("WaitGeneXus exception: " + e.getMessage());
		}
    }

    /**
     * Runs the cached waiter script. Only a Boolean true counts as ready; a null or non-Boolean
     * result counts as not ready, the latter through the generic catch. A missing window, missing
     * frame or open alert counts as ready, so closing a window does not stall the wait.
     */
    private boolean getGeneXusReady(){
		try {
			Object res = driver.executeScript(waitGXJS);
            return res != null && (boolean) res;
		} catch (NoSuchWindowException | NoSuchFrameException | UnhandledAlertException noSuch) {
			// The window or frame might not exist anymore
			return true;
		} catch (WebDriverException webDriverException) {
			// Other driver errors are rethrown, ending the wait instead of polling until the
			// timeout.
			Logger.LogError("WebDriverException: " + webDriverException.getMessage());
			throw webDriverException;
		} catch (Exception e) {
			Logger.LogError("GetGeneXusReady exception: " + e.getClass().getTypeName() + " => " + e.getMessage());
			return false;
		}
    }

    public void waitByName(String name, boolean visible){
        waitForElement("WaitByName", name, visible, driver::findElementByName);
    }

    public void waitByCSS(String css, boolean visible){
        waitForElement("WaitByCSS", css, visible, driver::findElementByCssSelector);
    }

    public void waitByXPath(String xPath, boolean visible){
        waitForElement("WaitByXPath", xPath, visible, driver::findElementByXPath);
    }

    public void waitByLinkText(String linkText, boolean visible) {
        waitForElement("WaitByLinkText", linkText, visible, this::findElementByLinkText);
    }

	/**
	 * A null script result is returned as an empty string; other values go through toString.
	 */
	public String scriptEval(String script){
		return (String)execFunction(
		     formatCommand("ScriptEval", script),
			 () -> {
				Object returned = driver.executeScript(script);
				return returned != null ? returned.toString() : "";
			 }
			);
    }

    /**
     * Only URLs containing "://" are treated as absolute. Others are appended to baseUrl without
     * adding a separator.
     */
    public void go(String url) {
		String goUrl = (url.contains("://")) ? url : this.baseUrl + url;

		execAction(
				formatCommand("Go", goUrl),
				() -> driver.navigate().to(goUrl)
			);
    }

    public void goBack() {
		execAction(
            "GoBack()",
			() -> driver.navigate().back()
			);
    }

	public void goForward() {
		execAction(
            "GoForward()",
            () -> driver.navigate().forward()
			);
    }

	public void refresh() {
		execAction(
            "Refresh()",
            () -> driver.navigate().refresh()
			);
    }

	public void keysByID(String id, String text) {
		sendKeysToElement("KeysByID", id, text, driver::findElementById);
	}

	private void sendKeysToElement(String actionId, String elementSelector, String text,
			Function<String, WebElement> elementFinder) {

		execElementAction(
				formatCommand(actionId, elementSelector, text),
			elementSelector,
			elementFinder,
				e -> {
					e.sendKeys(applyKeys(text));
				}
			);
	}

	/**
	 * The finder is polled for up to implicitWaitTimeout seconds, skipping stale references and
	 * missing elements, until it returns an element. The action then runs once on that element.
	 */
	private void execElementAction(String actionId, String elementSelector,
			Function<String, WebElement> elementFinder,
			Consumer<WebElement> elementAction) {
		execAction(
				actionId,
				() -> {
					FluentWait<WebDriver> wait = new WebDriverWait(driver, (int) this.implicitWaitTimeout)
							.ignoring(StaleElementReferenceException.class);
					WebElement element = wait.until(t -> elementFinder.apply(elementSelector));
					elementAction.accept(element);
				}
		);
	}

	public void keysByName(String name, String text) {
		sendKeysToElement("KeysByName", name, text, driver::findElementByName);
	}

	public void keysByCSS(String css, String text) {
		sendKeysToElement("KeysByCSS", css, text, driver::findElementByCssSelector);
	}

	public void keysByXPath(String xPath, String text) {
		sendKeysToElement("KeysByXPath", xPath, text, driver::findElementByXPath);
	}

    public void typeByID(String id, String text) {
		typeTextToElement(formatCommand("TypeByID", id, text), "id", id, text);
    }

    private void typeTextToElement(String actionNameAndParams, String by, String selector, String text) {
		execAction(
            actionNameAndParams,
			() -> typeToElement(by, selector, text)
            );
    }

    /**
     * Browsers other than IE try the native path: clear, an empty sendKeys, a readiness wait, then
     * typing. The JavaScript path runs when the native path was skipped (IE), failed, or left a
     * value that differs from text, e.g. when the page reformats the input. A failed lookup is
     * thrown, so the step's wait retries it.
     */
    private void typeToElement(String by, String selector, String text) {
        boolean nativeWayTried = false;
        boolean nativeWayWorked = false;
        WebElement element = getElementBy(by, selector);
        try {
            if (browser != Utils.Browser.IE) {
                nativeWayTried = true;
                element.clear();
                element.sendKeys("");
                waitGeneXus();

				if (!Utils.isNullOrEmpty(text)) {
					element.sendKeys(applyKeys(text));
				} else {
					// With empty text nothing is typed, so an input event lets page listeners see
					// the cleared value.
					driver.executeScript("var event = document.createEvent('HTMLEvents');" +
                            "event.initEvent('input', true, true);" +
                            "arguments[0].dispatchEvent(event);", element);
				}
                nativeWayWorked = true;
            }
        } catch (StaleElementReferenceException stExc) {
            // A stale element is looked up again and handed to the JavaScript path, since
            // nativeWayWorked stays false.
            element = getElementBy(by, selector);
        } catch (Exception exc) {
            Logger.LogWarn(String.format("Type failed. %s", exc.getMessage()));
        }

        if (!nativeWayWorked || !element.getAttribute("value").equals(text)) {
            if (nativeWayTried) {
                Logger.LogInfo(String.format("(Type) Trying to set %s by JavaScript", text));
            }
            // Focus and select mirror a user entering the field. The value is then assigned
            // directly and input and change are fired, because assigning value from script raises
            // no events.
            driver.executeScript("arguments[0].focus();", element);
            driver.executeScript("arguments[0].select();", element);
            waitGeneXus();
            driver.executeScript("arguments[0].value = arguments[1];", element, text);
            driver.executeScript("var event = document.createEvent('HTMLEvents');" +
                    "event.initEvent('input', true, true);" +
                    "arguments[0].dispatchEvent(event);", element);
            driver.executeScript("var event = document.createEvent('HTMLEvents'); " +
                    "event.initEvent('change', true, true); " +
                    "arguments[0].dispatchEvent(event);", element);
        }
    }

    public void typeByName(String name,  String text) {
		typeTextToElement(formatCommand("TypeByName", name, text), "name", name, text);
    }

    public void typeByCSS(String css,  String text) {
		typeTextToElement(formatCommand("TypeByCSS", css, text), "css", css, text);
    }

    public void typeByXPath(String xPath, String text) {
		typeTextToElement(formatCommand("TypeByXPath", xPath, text), "xpath", xPath, text);
    }

	public void clickByID(String id) {
		clickElement("ClickById", "id", id);
    }

	private void clickElement(String actionId, String by, String elementSelector) {
		execAction(
				formatCommand(actionId, elementSelector),
            () -> clickElement(by, elementSelector)
            );
    }

	private void clickElement(String By, String selector) {
        WebElement elem = getElementBy(By, selector);
		if (elem == null) {
			Logger.LogError(String.format("Element with %s = %s not found", By, selector));
			return;
		}
		clickElement(elem);
    }

	/**
	 * A null element is ignored silently. Script clicks are used for Firefox inside an iframe and
	 * for IE. Elsewhere a native click falls back to a script click on any driver error, e.g. when
	 * another element would receive the click.
	 */
	private void clickElement(WebElement element) {
		if (element == null)
			return;

		if (this.browser == Utils.Browser.Firefox && iframe) {
			driver.executeScript("arguments[0].click();", element);
        } else if (this.browser == Utils.Browser.IE) {
            driver.executeScript("arguments[0].click();", element);
        } else {
            try {
				element.click();
            } catch (WebDriverException ignored) {
				driver.executeScript("arguments[0].click();", element);
            }
        }
    }

    /**
     * The strategy name is case-insensitive, so "linkText" matches "linktext". An unknown strategy
     * returns null, which callers log or ignore.
     */
    private WebElement getElementBy(String By, String Selector) {
        switch (By.toLowerCase()) {
            case "id":
                return driver.findElementById(Selector);
            case "name":
                return driver.findElementByName(Selector);
            case "css":
                return driver.findElementByCssSelector(Selector);
            case "xpath":
				return driver.findElementByXPath(Selector);
			case "linktext": {
				// For Chrome, linktext is not working to find elements with one space among text 
				if (this.browser == Utils.Browser.Chrome && Selector.indexOf(" ") > 0) {
					// Only a space after the first character selects this form. It matches an
					// anchor whose text equals the selector exactly.
					return driver.findElementByXPath(String.format("//a[text()=\"%s\"]", Selector));
				}
				return driver.findElementByLinkText(Selector);
			}
            default:
				Logger.LogError(String.format("Invalid selector '{0}'", By));
				return null;
        }
    }

	public void clickByName(String name) {
		clickElement("ClickByName", "name", name);
	}

	public void clickByCSS(String css) {
		clickElement("ClickByCSS", "css", css);
	}

	public void clickByXPath(String xPath) {
		clickElement("ClickByXPath", "xpath", xPath);
    }

    public void clickByLinkText(String linkText) {
		clickElement("ClickByLinkText", "linkText", linkText);
    }

    public void doubleClickByID(String id) {
        doubleClickElement("DoubleClickByID", id, driver::findElementById);
	}

	private void doubleClickElement(String actionId, String elementSelector,
			Function<String, WebElement> elementFinder) {
		execElementAction(
				formatCommand(actionId, elementSelector),
			elementSelector,
			elementFinder,
				e -> new Actions(driver).doubleClick(e).perform()
			);
	}

	public void doubleClickByName(String name) {
        doubleClickElement("DoubleClickByName", name, driver::findElementByName);
	}

	public void doubleClickByCSS(String css) {
        doubleClickElement("DoubleClickByCSS", css, driver::findElementByCssSelector);
	}

	public void doubleClickByXPath(String xPath) {
        doubleClickElement("DoubleClickByXPath", xPath, driver::findElementByXPath);
    }

    public void mouseMoveByID(String id) {
        moveMouseToElement("MouseMoveByID", id, driver::findElementById);
	}

	private void moveMouseToElement(String actionId, String elementSelector,
			Function<String, WebElement> elementFinder) {
		execElementAction(
				formatCommand(actionId, elementSelector),
			elementSelector,
			elementFinder,
				e -> new Actions(this.driver).moveToElement(e).perform()
			);
	}

	public void mouseMoveByName(String name) {
        moveMouseToElement("MouseMoveByName", name, driver::findElementByName);
	}

	public void mouseMoveByCSS(String css) {
        moveMouseToElement("MouseMoveByCSS", css, driver::findElementByCssSelector);
	}

	public void mouseMoveByXPath(String xPath) {
        moveMouseToElement("MouseMoveByXPath", xPath, driver::findElementByXPath);
    }

    public void mouseMoveByLinkText(String linkText) {
        moveMouseToElement("MouseMoveByLinkText", linkText, this::findElementByLinkText);
    }

    public void selectByID(String id, String text) {
        selectElementText("SelectByID", id, text, driver::findElementById);
	}

	private void selectElementText(String actionId, String elementSelector, String text,
			Function<String, WebElement> elementFinder) {
		execElementAction(
				formatCommand(actionId, elementSelector, text),
			elementSelector,
			elementFinder,
				e -> {
					Select select = new Select(e);
					select.selectByVisibleText(text);
				}
			);
	}

	public void selectByName(String name, String text) {
        selectElementText("SelectByName", name, text, driver::findElementByName);
	}

	public void selectByCSS(String css, String text) {
        selectElementText("SelectByCSS", css, text, driver::findElementByCssSelector);
	}

	public void selectByXPath(String xPath, String text) {
		selectElementText("SelectByXPath", xPath, text, driver::findElementByXPath);
    }

    public void submitByID(String id) {
        submitElement("SubmitByID", id, driver::findElementById);
	}

	private void submitElement(String actionId, String elementSelector,
			Function<String, WebElement> elementFinder) {
		execElementAction(
				formatCommand(actionId, elementSelector),
			elementSelector,
			elementFinder,
				WebElement::submit
			);
	}

	public void submitByName(String name) {
        submitElement("SubmitByName", name, driver::findElementByName);
	}

	public void submitByCSS(String css) {
        submitElement("SubmitByCSS", css, driver::findElementByCssSelector);
	}

	public void submitByXPath(String xPath) {
        submitElement("SubmitByXPath", xPath, driver::findElementByXPath);
    }

	public void submitByLinkText(String linkText) {
		submitElement("SubmitByLinkText", linkText, this::findElementByLinkText);
	}

    public void editContentByID(String id, String text) {
        editElementContent("EditContentByID", id, text, driver::findElementById);
	}

	/**
	 * Requires a non-empty contenteditable attribute. The text is JSON-encoded so quotes and
	 * backslashes stay inside the string literal.
	 */
	private void editElementContent(String actionId, String elementSelector, String text,
			Function<String, WebElement> elementFinder) {
		execElementAction(
				formatCommand(actionId, elementSelector, text),
			elementSelector,
			elementFinder,
				e -> {
					String contentEditableAttribute = e.getAttribute("contenteditable");
					if (Utils.isNullOrEmpty(contentEditableAttribute))
						throw new NoSuchElementException(
								String.format("The element (%s) is not contenteditable element", elementSelector));

					var json = new Json();
					driver.executeScript("arguments[0].innerHTML = " + json.toJson(text), e);
				}
			);
	}

	public void editContentByName(String name, String text) {
		editElementContent("EditContentByName", name, text, driver::findElementByName);
	}

	public void editContentByCSS(String css, String text) {
		editElementContent("EditContentByCSS", css, text, driver::findElementByCssSelector);
	}

	public void editContentByXPath(String xPath, String text) {
		editElementContent("EditContentByXPath", xPath, text, driver::findElementByXPath);
	}

	public void editContentByLinkText(String linkText, String text) {
		editElementContent("EditContentByLinkText", linkText, text, this::findElementByLinkText);
	}
	
	public void verify(boolean Value) {
		var command = new Step("Verify");
		verifyInternal(command, Value, true);
	}

	public void verify(boolean Value, boolean StopExecution) {
		var command = new Step("Verify");
		verifyInternal(command, Value, StopExecution);
	}

	public void verify(boolean Value, boolean StopExecution, String Message) {
		var command = new Step("Verify", Message);
		verifyInternal(command, Value, StopExecution);
	}

	/**
	 * The step is reported before any throw. Execution stops only when the value is false and
	 * stopExecution is set.
	 */
	private void verifyInternal(Step command, boolean value, boolean stopExecution) throws RuntimeException {
		try {
			if (value) {
				command.Result = ResultType.OK;
			} else {
				processError(String.format("%s failed", command.NameAndParams), command);
			}
		} catch (Exception e) {
			processError(String.format("%s failed: %s", command.NameAndParams, e.getMessage()),
					command);
		}
		processAndReportCommand(command, Utils.CommandType.Verify);
		if(!value && stopExecution)
			throw new RuntimeException(String.format("%s failed. Test execution stopped.", command.NameAndParams));
	}
	
	public boolean appearText(String text) {
		return (boolean)execFunction(
			formatCommand("AppearText", text),
			() -> driver.findElementByTagName("body").getText().contains(text)
        );
	}

	private boolean isElementFocused(String actionId, String elementSelector,
			Function<String, WebElement> elementFinder) {
		return (boolean) execFunction(
				formatCommand(actionId, elementSelector),
				() -> isElementFocused(elementFinder.apply(elementSelector))
		);
	}

	private boolean isElementFocused(WebElement element) {
		var activeElement = this.driver.switchTo().activeElement();
		if (activeElement == null) return false;
		return activeElement.equals(element);
	}
	
	public boolean isElementFocusedByID(String ID) {
		return isElementFocused("IsElementFocusedByID", ID, this.driver::findElementById);
	}
	
	public boolean isElementFocusedByName(String Name) {
		return isElementFocused("IsElementFocusedByName", Name, this.driver::findElementByName);
	}

	public boolean isElementFocusedByCSS(String CSS) {
		return isElementFocused("IsElementFocusedByCSS", CSS, this.driver::findElementByCssSelector);
	}
	 
	public boolean isElementFocusedByXPath(String XPath) {
		return isElementFocused("IsElementFocusedByXPath", XPath, this.driver::findElementByXPath);
	}

	public boolean isElementFocusedByLinkText(String LinkText) {
		return isElementFocused("IsElementFocusedByLinkText", LinkText, this.driver::findElementByLinkText);
	}

	private boolean isElementEnabled(String actionId, String elementSelector,
			Function<String, WebElement> elementFinder) {
		return (boolean) execFunction(
				formatCommand(actionId, elementSelector),
				() -> elementFinder.apply(elementSelector).isEnabled()
		);
	}
	
	public boolean isElementEnabledByID(String ID){
		return isElementEnabled("IsElementEnabledByID", ID, this.driver::findElementById);
	}

	public boolean isElementEnabledByName(String Name){
		return isElementEnabled("IsElementEnabledByName", Name, this.driver::findElementByName);
	}

	public boolean isElementEnabledByCSS(String CSS){
		return isElementEnabled("IsElementEnabledByCSS", CSS, this.driver::findElementByCssSelector);
	}

	public boolean isElementEnabledByXPath(String XPath){
		return isElementEnabled("IsElementEnabledByXPath", XPath, this.driver::findElementByXPath);
	}

	public boolean isElementEnabledByLinkText(String LinkText){
		return isElementEnabled("IsElementEnabledByLinkText", LinkText, this.driver::findElementByLinkText);
	}

	private boolean isElementVisible(String actionId, String elementSelector,
			Function<String, WebElement> elementFinder) {
		return (boolean) execFunction(
				formatCommand(actionId, elementSelector),
				() -> elementFinder.apply(elementSelector).isDisplayed()
		);
	}
	
	public boolean isElementVisibleByID(String ID) {
		return isElementVisible("IsElementVisibleByID", ID, this.driver::findElementById);
	}
	
	public boolean isElementVisibleByName(String Name){
		return isElementVisible("IsElementVisibleByName", Name, this.driver::findElementByName);
	}

	public boolean isElementVisibleByCSS(String CSS){
		return isElementVisible("IsElementVisibleByCSS", CSS, this.driver::findElementByCssSelector);
	}

	public boolean isElementVisibleByXPath(String XPath){
		return isElementVisible("IsElementVisibleByXPath", XPath, this.driver::findElementByXPath);
	}

	public boolean isElementVisibleByLinkText(String LinkText){
		return isElementVisible("IsElementVisibleByLinkText", LinkText, this.driver::findElementByLinkText);
	}

	private boolean isElementPresent(String actionId, String elementSelector,
			Function<String, WebElement> elementFinder) {
		return (boolean) execFunction(
				formatCommand(actionId, elementSelector),
				() -> isElementPresent(elementSelector, elementFinder)
		);
	}

	/**
	 * Lookup errors count as absent, so the result is false instead of a retried failure.
	 */
	private boolean isElementPresent(String elementSelector, Function<String, WebElement> elementFinder) {
		try {
			return elementFinder.apply(elementSelector) != null;
		} catch(Exception e) {
			return false;
		}
	}
	
	public boolean isElementPresentByID(String ID) {
		return isElementPresent("IsElementPresentByID", ID, this.driver::findElementById);
	}
	
	public boolean isElementPresentByName(String Name){
		return isElementPresent("IsElementPresentByName", Name, this.driver::findElementByName);
	}
	
	public boolean isElementPresentByCSS(String CSS){
		return isElementPresent("IsElementPresentByCSS", CSS, this.driver::findElementByCssSelector);
	}

	public boolean isElementPresentByXPath(String XPath){
		return isElementPresent("IsElementPresentByXPath", XPath, this.driver::findElementByXPath);
	}

	public boolean isElementPresentByLinkText(String LinkText){
		return isElementPresent("IsElementPresentByLinkText", LinkText, this.driver::findElementByLinkText);
	}

	// region privates

	private void processError(String error, Step command) {
		Exception exc = new Exception(error);
		processError(exc, command);
    }

    private void processError(Exception exc, Step command) {
		try {
			command.Result = ResultType.ERROR;
			Logger.LogCommandFailed(String.format("%s. ERROR '%s'", command.NameAndParams, ExceptionsHelper.getLastExceptionMessage(exc)));
			command.Info = ExceptionsHelper.getExceptionMessagesChain(exc);
		} catch (Exception e) {
			Logger.LogError("Error processing command error: " + e.getMessage());
		}
	}

    /**
     * A failure while saving evidence only logs a warning; the step is still reported. File names
     * combine the step name and the current time under the working directory. Files.copy without a
     * replace option throws when the name exists, which ends in that warning.
     */
    private void processAndReportCommand(Step command, Utils.CommandType commandType) {
		try {
			String baseFolder = System.getProperty("user.dir");
			if(Utils.EvidenceMustBeSaved(screenshotMode, commandType, command.Result)) {
				String imageName = String.format("gxtestScreenshot_%s_%s.png", command.Name, Utils.getCurrentTimeStr());
				Path imagePath = Paths.get(baseFolder, imageName);
				File scrFile = driver.getScreenshotAs(OutputType.FILE);
				if(scrFile.exists()) {
					Files.copy(scrFile.toPath(), imagePath);
					command.Screenshot = imagePath.toString();
					Logger.LogInfo(String.format("Screenshot saved at '%s'", command.Screenshot));
				}
			}
			if(Utils.EvidenceMustBeSaved(htmlMode, commandType, command.Result)) {
				String htmlName = String.format("gxtestHtml_%s_%s.html", command.Name, Utils.getCurrentTimeStr());
				String htmlFilePath = Paths.get(baseFolder, htmlName).toAbsolutePath().toString();
				try (PrintWriter out = new PrintWriter(htmlFilePath)) {
					out.println(driver.getPageSource());
				}
				command.Html = htmlFilePath;
				Logger.LogInfo(String.format("Page html source saved at '%s'", command.Html));
			}
		} catch (Exception e) {
			Logger.LogWarn(String.format("Couldn't save screenshot/HTML for command %s: %s", command.NameAndParams, e.getMessage()));
		}
		// Elapsed runs from the startTime set when the step began, including retries and evidence
		// capture.
		command.Elapsed = Duration.between(startTime, Instant.now()).toMillis();
		Logger.LogCommand(command.ToCustomString(commandType));
		_xmlReporter.ReportCommandResult(command);
	}

	private String GetBrowserInfo() {
        try {
            String browserName = "";
            switch(browser) {
                case Chrome:
                    browserName = "Google Chrome";
                    break;
                case Firefox:
                    browserName = "Mozilla Firefox";
                    break;
                case Edge:
                    browserName = "Microsoft Edge";
                    break;
                case IE:
                    browserName = "Internet Explorer";
                    break;
                case Remote:
                case Android:
                case iOS:
                    browserName = driver.getCapabilities().getBrowserName();
                    break;
                default:
                    return "";
            }
			return String.format("%s version: %s", browserName, GetBrowserVersionFromCapabilities());
        } catch (Exception e) {
            return "";
        }
    }

	private String GetBrowserVersionFromCapabilities() {
		if (driver.getCapabilities() == null)
			return "";
		if (!Utils.isNullOrEmpty(driver.getCapabilities().getVersion()))
			return driver.getCapabilities().getVersion();
		if(this.browser == Utils.Browser.Chrome) {
			return driver.getCapabilities().getCapability("version").toString();
		}
		return driver.getCapabilities().getCapability("browserVersion").toString();
	}

    private boolean isWebElementFocused(WebElement element)	{
        var activeElement = this.driver.switchTo().activeElement();
        if (activeElement == null) return false;
        return activeElement.equals(element);
    }

    private boolean isControlPresentInternal(String ControlName) {
        return isControlPresentInternal(ControlName, -1);
	}
	
	private boolean isControlPresentInternal(String ControlName, int Row) {
		try {
			return !Utils.isNullOrEmpty(findControl(ControlName, Row).Id);
		} catch (Exception e) {
			return false;
		}
    }

    private boolean isControlFocusedInternal(String ControlName) {
    	return isControlFocusedInternal(ControlName, -1);
	}
	
    private boolean isControlFocusedInternal(String ControlName, int Row) {
    	try {
    		WebElement element = this.driver.findElementById(findControl(ControlName, Row).Id);
    		return isWebElementFocused(element);
    	} catch (StaleElementReferenceException e) {
    		return false;
    	}
    }

    private boolean isControlVisibleInternal(String ControlName) {
        return isControlVisibleInternal(ControlName, -1);
    }

    private boolean isControlVisibleInternal(String ControlName, int Row) {
    	try {
    		return this.driver.findElementById(findControl(ControlName, Row).Id).isDisplayed();
    	} catch (StaleElementReferenceException e) {
    		return false;
    	}
    }

    private boolean isControlEnabledInternal(String ControlName) {
        return isControlEnabledInternal(ControlName, -1);
    }

    private boolean isControlEnabledInternal(String ControlName, int Row) {
    	try {
    		return this.driver.findElementById(findControl(ControlName, Row).Id).isEnabled();
    	} catch (StaleElementReferenceException e) {
    		return false;
    	}
    }

    private void select(WebElement element, String option) {
        new Select(element).selectByVisibleText(option);
    }

    private List<String> getSelectOptions(WebElement element) {
    	List<String> options = new ArrayList<String>();
    	for (WebElement option : new Select(element).getOptions())
    		options.add(option.getText());
        return options;
    }
    
    public void click(String ControlName){
		execAction(
				formatCommand("Click", ControlName),
            () -> clickElement("id", findControl(ControlName).Id)
            );
	}
	
	public void click(String ControlName, int Row){
		execAction(
				formatCommand("Click", ControlName, Integer.toString(Row)),
            () -> clickElement("id", findControl(ControlName, Row).Id)
            );
	}

	public void doubleClick(String ControlName){
		execAction(
				formatCommand("DoubleClick", ControlName),
				() -> new Actions(this.driver).doubleClick(this.driver.findElementById(findControl(ControlName).Id)).perform()
			);
	}
	
	public void doubleClick(String ControlName, int Row){
		execAction(
				formatCommand("DoubleClick", ControlName, Integer.toString(Row)),
				() -> new Actions(this.driver).doubleClick(this.driver.findElementById(findControl(ControlName, Row).Id)).perform()
        );
	}

	public void dragAndDrop(String SourceControl, String TargetControl){
		execAction(
				formatCommand("DragAndDrop", SourceControl, TargetControl),
				() -> new Actions(this.driver).dragAndDrop(this.driver.findElementById(findControl(SourceControl).Id),
            	this.driver.findElementById(findControl(TargetControl).Id)).perform()
        );
	}

	public void dragAndDrop(String SourceControl, int SourceRow, String TargetControl, int TargetRow){
		execAction(
				formatCommand("DragAndDrop", SourceControl, Integer.toString(SourceRow), TargetControl,
            	Integer.toString(TargetRow)),
				() -> new Actions(this.driver).dragAndDrop(this.driver.findElementById(findControl(SourceControl, SourceRow).Id),
            	this.driver.findElementById(findControl(TargetControl, TargetRow).Id)).perform()
        );
    }
    
    public void clickHeader(String TableName, String Header) {
    	execAction(
    			formatCommand("ClickHeader", TableName, Header), 
    			() -> clickElement(getTableHeader(this.driver.findElementById(findControl(TableName).Id), Header))
    		);
    }
    
    /**
     * Exact header text, first match. Returns null when no header matches, and clickElement then
     * does nothing.
     */
    private WebElement getTableHeader(WebElement table, String columnName) {
		List<WebElement> headers = table.findElements(By.tagName("th"));
		return headers.stream().filter(h -> h.getText().equals(columnName)).findAny().orElse(null);
    }

	public void type(String ControlName, String Text){
		typeTextToElement(formatCommand("Type", ControlName, Text), "id", findControl(ControlName).Id, Text);
	}
	
	public void type(String ControlName, int Row, String Text){
		typeTextToElement(formatCommand("Type", ControlName, Integer.toString(Row), Text), "id", findControl(ControlName, Row).Id, Text);
	}

    public void sendKeys(String Keys) {
		execAction(
				formatCommand("SendKeys", Keys),
				() -> pressKeyInternal(null, Keys) 
			);
	}
	
	public void sendKeys(String ControlName, String Keys){
		execAction(
				formatCommand("SendKeys", ControlName, Keys),
				() -> pressKeyInternal(ControlName, Keys)
			);
	}

	public void sendKeys(String ControlName, int Row, String Keys){
		execAction(
				formatCommand("SendKeys", ControlName, Integer.toString(Row), Keys),
				() -> pressKeyInternal(ControlName, Row, Keys)
			);
    }

	private void pressKeyInternal(String ControlName, String Keys) {
		pressKeyInternal(ControlName, -1, Keys);
	}

	/**
	 * With a control name, the keys go to that control. Otherwise "|" builds a chord of up to
	 * three modifiers and then one key or token. Example: "{CTRL}|{SHIFT}|s" holds Ctrl and Shift,
	 * types s and releases both. Five or more parts only log an error.
	 */
	private void pressKeyInternal(String ControlName, int Row, String Keys) {
		if (!Utils.isNullOrEmpty(ControlName)) {
			this.driver.findElementById(findControl(ControlName, Row).Id).sendKeys(applyKeys(Keys));
		} else {
			Actions keyAction = new Actions(this.driver);

			if (Keys.contains("|")) {
				String[] keys = Keys.split("\\|");
				// split drops trailing empty parts, so "a|" yields one part and is sent as plain
				// keys.
				if (keys.length < 2) {
					keyAction.sendKeys(applyKeys(keys[0])).build().perform();
				} else if (keys.length == 2) {
					Keys key1 = getSeleniumKey(keys[0]);
					String key2 = applyKeys(keys[1]);
					keyAction.keyDown(key1).sendKeys(key2).keyUp(key1).build().perform();
				} else if (keys.length == 3) {
					Keys key1 = getSeleniumKey(keys[0]);
					Keys key2 = getSeleniumKey(keys[1]);
					String key3 = applyKeys(keys[2]);
					keyAction.keyDown(key1).keyDown(key2).sendKeys(key3).keyUp(key1).keyUp(key2).build().perform();
				} else if (keys.length == 4) {
					Keys key1 = getSeleniumKey(keys[0]);
					Keys key2 = getSeleniumKey(keys[1]);
					Keys key3 = getSeleniumKey(keys[2]);
					String key4 = applyKeys(keys[3]);
					keyAction.keyDown(key1).keyDown(key2).keyDown(key3).sendKeys(key4).keyUp(key1).keyUp(key2)
							.keyUp(key3).build().perform();
				} else {
					Logger.LogError("Five Keys combined are not supported.");
				}
			} else {
				// Without a chord the keys go to the focused element, or through Actions when
				// nothing is focused.
				var activeElement = this.driver.switchTo().activeElement();
				if (activeElement != null) {
					Logger.LogInfo("Focused element: " + activeElement.getAttribute("id"));
					activeElement.sendKeys(applyKeys(Keys));
				} else {
					keyAction.sendKeys(applyKeys(Keys)).build().perform();
				}
			}
		}
	}

	/**
	 * Modifier names match case-insensitively and must include the braces. Anything else throws
	 * InvalidArgumentException.
	 */
	private Keys getSeleniumKey(String key) {
		switch (key.toLowerCase()) {
		case "{control}":
		case "{ctrl}":
			return Keys.CONTROL;
		case "{leftcontrol}":
		case "{leftctrl}":
			return Keys.LEFT_CONTROL;
		case "{alt}":
			return Keys.ALT;
		case "{leftalt}":
			return Keys.LEFT_ALT;
		case "{meta}":
			return Keys.META;
		case "{shift}":
			return Keys.SHIFT;
		case "{leftshift}":
			return Keys.LEFT_SHIFT;
		case "{command}":
			return Keys.COMMAND;
		case "{zenkakuhankaku}":
			return Keys.ZENKAKU_HANKAKU;
		default:
			throw new InvalidArgumentException(key + " is not a valid modifier key");
		}
	}

    /**
     * The element is resolved before execAction, so a lookup failure throws directly and is not
     * reported as a step. The same holds for fileUpload and type.
     */
    public void select(String ControlName, String Value){
        WebElement elem = this.driver.findElementById(findControl(ControlName).Id);
		execAction(
				formatCommand("Select", ControlName, Value),
				() -> this.select(elem, Value)
			);
	}

	public void select(String ControlName, int Row, String Value){
		WebElement elem = this.driver.findElementById(findControl(ControlName, Row).Id);
		execAction(
				formatCommand("Select", ControlName, Integer.toString(Row), Value),
                () -> this.select(elem, Value)
			);
	}

    public void fileUpload(String ControlName, String FileName){
		String filePath = getFullFilePath(FileName);
		WebElement elem = this.driver.findElementById(findControl(ControlName).Id);
		execAction(
				formatCommand("FileUpload", ControlName, filePath),
				() -> elem.sendKeys(filePath)
			);
    }

	public void fileUpload(String ControlName, int Row, String FileName){
		String filePath = getFullFilePath(FileName);

		WebElement elem = this.driver.findElementById(findControl(ControlName, Row).Id);
		execAction(
            formatCommand("FileUpload", ControlName, Integer.toString(Row), filePath),  
			() -> elem.sendKeys(filePath)
			);
	}

	public String getValue(String ControlName) {
		return (String) execFunction(
				formatCommand("GetValue", ControlName), 
				() -> findControl(ControlName).Value
        );
	}
	
	public String getValue(String ControlName, int Row){
		return (String) execFunction(
				formatCommand("GetValue", ControlName, Integer.toString(Row)),
            	() -> findControl(ControlName, Row).Value
            );
	}
	
	public String getText(String ControlName) {
		return (String) execFunction(
				formatCommand("GetText", ControlName),
				() -> findControl(ControlName).Text
	        );
	}

	public String getText(String ControlName, int Row){
		return (String) execFunction(
				formatCommand("GetText", ControlName, Integer.toString(Row)),
            () -> findControl(ControlName, Row).Text
            );
	}

	public boolean isControlFocused(String ControlName) {
		return (boolean) execFunction(
				formatCommand("IsControlFocused", ControlName),
            () -> isControlFocusedInternal(ControlName)
            );
	}

	public boolean isControlVisible(String ControlName){
		return (boolean) execFunction(
				formatCommand("IsControlVisible", ControlName),
            () -> isControlVisibleInternal(ControlName)
            );
	}
	
	public boolean isControlEnabled(String ControlName) {
		return (boolean) execFunction(
				formatCommand("IsControlEnabled", ControlName),
            () -> isControlEnabledInternal(ControlName)
            );
	}

	public boolean isControlPresent(String ControlName) {
		return (boolean) execFunction(
				formatCommand("IsControlPresent", ControlName),
            () -> isControlPresentInternal(ControlName)
            );
    }
	
	public boolean isControlFocused(String ControlName, int Row) {
		return (boolean) execFunction(
				formatCommand("IsControlFocused", ControlName, Integer.toString(Row)),
            () -> isControlFocusedInternal(ControlName, Row)
            );
	}
	
	public boolean isControlVisible(String ControlName, int Row){
		return (boolean) execFunction(
				formatCommand("IsControlVisible", ControlName, Integer.toString(Row)),
            () -> isControlVisibleInternal(ControlName, Row)
            );
	}
	
	public boolean isControlEnabled(String ControlName, int Row) {
		return (boolean) execFunction(
				formatCommand("IsControlEnabled", ControlName, Integer.toString(Row)),
            () -> isControlEnabledInternal(ControlName, Row)
            );
	}

	public boolean isControlPresent(String ControlName, int Row) {
		return (boolean) execFunction(
				formatCommand("IsControlPresent", ControlName, Integer.toString(Row)),
            () -> isControlPresentInternal(ControlName, Row)
            );
    }

    public int getRowsCount(String TableName) {
		return (int) execFunction(
				formatCommand("GetRowsCount", TableName),
            () -> findTable(TableName).Rows
            );
    }

    public boolean isItemInList(String ControlName, String Item) {
        return (boolean) execFunction(
			formatCommand("IsItemInList", ControlName, Item),
			() -> getSelectOptions(this.driver.findElementById(findControl(ControlName).Id)).contains(Item)
            );
    }

    public boolean isItemInList(String ControlName, int Row, String Item) {
        return (boolean) execFunction(
			formatCommand("IsItemInList", ControlName, Integer.toString(Row), Item),
			() -> getSelectOptions(this.driver.findElementById(findControl(ControlName, Row).Id)).contains(Item)
            );
    }

	public boolean isTableOrderedBy(String TableName, String ColumnName, boolean Ascendant) {
		return (boolean) execFunction(
				formatCommand("IsTableOrderedBy", TableName, ColumnName, Boolean.toString(Ascendant)),
				() -> isTableOrderedByInternal(TableName, ColumnName, Ascendant)
				);
	}

	/**
	 * Cell texts are compared as strings, so "10" sorts before "9". Descending order is the
	 * reversed ascending order, and zero or one value always counts as ordered.
	 */
	private boolean isTableOrderedByInternal(String TableName, String ColumnName, boolean Ascendant)
			throws NoSuchElementException {
		WebElement table = this.driver.findElementById(findTable(TableName).Id);
		List<WebElement> headers = table.findElements(By.tagName("th"));
		WebElement header = headers.stream().filter(h -> h.getText().equals(ColumnName)).findAny().orElse(null);

		if (header == null)
			throw new NoSuchElementException(String.format("Table %s has no column with name '%s'", TableName, ColumnName));

		// XPath positions start at 1, so a header at list index 2 maps to td[3].
		int columnNumber = headers.indexOf(header) + 1;
		List<WebElement> columnElements = table.findElements(By.xpath(String.format("./tbody/tr/td[%s]", columnNumber)));
		List<String> columnValues = new ArrayList<String>();
		columnElements.forEach(cell -> columnValues.add(cell.getText()));

		List<String> sortedList = new ArrayList<String>(columnValues);
		Collections.sort(sortedList);
		if (!Ascendant)
			Collections.reverse(sortedList);

		return sortedList.equals(columnValues);
	}

    public ArrayList<String> getMessages() {
		loadJSFormInspectorFunction();
		return (ArrayList<String>) execFunction(
				"GetMessages()",
				() -> ControlNameHelper.parseMessages(driver.executeScript(ControlNameHelper.DisplayedMessagesScript))
		);
	}

	private InspectorResult findControl(String fullControlName) {
		return findControl(fullControlName, -1);
    }

    /**
     * "Component.Control" targets a control inside a component. Only the first two dotted parts
     * are used, so "A.B.C" gives component A and control B. Row -1 means no grid row. Any failure
     * or missing match becomes NoSuchElementException, which the waits in execAction and
     * execFunction keep retrying when the lookup runs inside them.
     */
    private InspectorResult findControl(String fullControlName, int row) {
        InspectorResult result;
        try {
        	String webComponent = null;
			String control = fullControlName;
			if (fullControlName.contains(".")) {
				String[] parts = fullControlName.split("\\.");
				control = parts[1];
				webComponent = parts[0];
			}
        	ControlNameFilterObject filter = new ControlNameFilterObject(control, row, webComponent, false);

			// The inspector script is re-run before each search so its functions exist on the
			// current page.
			loadJSFormInspectorFunction();
            String script = ControlNameHelper.getFinderScript(filter);
            var functionResult = driver.executeScript(script);
            List<InspectorResult> results = ControlNameHelper.parseResults(functionResult);
            result = ControlNameHelper.findBestResult(results, filter);
        } catch (Exception e) {
			throw new NoSuchElementException(String.format("Control '%s' not found.\n%s", fullControlName, e.toString()));
		}
		if (result != null)
			return result;

		throw new NoSuchElementException(String.format("Control '%s' not found.", fullControlName));
    }

    private InspectorResult findTable(String controlName) {
        return findTable(controlName, -1);
    }

    /**
     * Same lookup as findControl, with fallbacks when nothing matches. With a component, the table
     * finder runs again without it, and the component is restored for ranking. Without a
     * component, the plain control finder is used.
     */
    private InspectorResult findTable(String fullTableControlName, int row) {
        InspectorResult result;
        try {
        	String webComponent = null;
			String table = fullTableControlName;
			if (fullTableControlName.contains(".")) {
				String[] parts = fullTableControlName.split("\\.");
				table = parts[1];
				webComponent = parts[0];
			}
			ControlNameFilterObject filter = new ControlNameFilterObject(table, row, webComponent, true);

			loadJSFormInspectorFunction();
			var script = ControlNameHelper.getTableFinderScript(filter);
			var functionResult = driver.executeScript(script);
            List<InspectorResult> results = ControlNameHelper.parseResults(functionResult);
            result = ControlNameHelper.findBestResult(results, filter);

            if (result == null) {
            	if(!Utils.isNullOrEmpty(filter.WebComponent)) {
					filter.WebComponent = null;
					script = ControlNameHelper.getTableFinderScript(filter);
					functionResult = driver.executeScript(script);
            		results = ControlNameHelper.parseResults(functionResult);
            		filter.WebComponent = webComponent;
            	}
            	else {
					script = ControlNameHelper.getFinderScript(filter);
					functionResult = driver.executeScript(script);
					results = ControlNameHelper.parseResults(functionResult);
            	}
                result = ControlNameHelper.findBestResult(results, filter);
            }

            if(result != null) {
				WebElement grid = this.driver.findElementById(result.Id);
				if(isSmartTable(grid)) {
					String gridStyle = grid.getAttribute("style");
					if(gridStyle.contains("grid-template-rows:")) {
						// Smart tables count rows from the grid-template-rows track list:
						// "grid-template-rows: 40px 40px auto;" gives 3. A cell count that is not
						// a multiple of it only logs a warning.
						int rowsCount = gridStyle.split("grid-template-rows:")[1].split(";")[0].trim().split(" ").length;
						if(result.Rows % rowsCount != 0) {
							Logger.LogWarn(String.format("SmartTable rows count might not be accurate. Found %d cells and %d rows.", result.Rows, rowsCount));
						}
						result.Rows = rowsCount;
					}
				} else if(isCanvasTable(grid)) {
					// Rows keeps the inspector's cell count for canvas tables.
					Logger.LogWarn("Canvas tables are not supported to get rows count. Returned cells count instead.");
				}
				// A found table never reports a negative row count.
				if(!Utils.isNullOrEmpty(result.Id) && result.Rows < 0) {					
					result.Rows = 0;
				}
            }
        } catch (Exception e) {
			throw new NoSuchElementException(String.format("Table '%s' not found.\n%s", fullTableControlName, e.toString()));
		}
		if (result != null)
			return result;

		throw new NoSuchElementException(String.format("Table '%s' not found.", fullTableControlName));
    }

	private boolean isSmartTable(WebElement grid) {
		return grid.getAttribute("data-gx-smarttable") != null;
	}

	private boolean isCanvasTable(WebElement grid) {
		return grid.getAttribute("data-gx-canvas") != null;
	}

	/**
	 * The file is read once and cached, relative to the working directory. A read failure is thrown
	 * and leaves the cache empty, so the next call tries again.
	 */
	private void loadJSFormInspectorFunction() {
		try {
			if (Utils.isNullOrEmpty(byControlNameJS))
				byControlNameJS = new String(Files.readAllBytes(Paths.get("modules", "gxtest_forminspector.js")));
			driver.executeScript(byControlNameJS);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

    /**
     * Same caching for the waiter script, which getGeneXusReady runs.
     */
    private void readWaitGXFunction(){
		try {
			if (Utils.isNullOrEmpty(waitGXJS))
                waitGXJS = new String(Files.readAllBytes(Paths.get("modules", "gxtest_waiter.js")));
        } catch(IOException e) {
            throw new UncheckedIOException(e);
        }
	}
	// endregion

}
