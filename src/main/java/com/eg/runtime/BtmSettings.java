/*
 * Holds the runtime's process-wide configuration as static fields. Defaults are set in the static
 * initializer, and loadOffloadConfigs then reads each setting from ConfigUtil properties;
 * environment variables and JVM system properties take precedence for the collector address and
 * port, the node ID and the application and tier names. It also tracks whether the agent can be
 * reached: updateAgentConnectionState stamps the last successful exchange and, once failures
 * outlast maxWaitTime, marks the agent unreachable and empties OffloadQueue.
 * handleDiscoveryMessage and processAgentMessage interpret replies from the agent. The first moves
 * from discovery to data collection and queues an acknowledgement; the second dispatches to a
 * registered handler or, on a pong, switches the channel to offload mode. Learned values are saved
 * through updateConfigProps and updateCustomProps, and the rules for which outbound HTTP calls are
 * not marked as errors are parsed here too.
 */
package com.eg.runtime;

import com.eg.agent.trace.utils.TraceProperties;
import com.eg.jtm.discovery.DiscoveryContext;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * All members are static, and the private constructor keeps the class from being instantiated.
 */
public final class BtmSettings {
	   private BtmSettings()
  {
  }

   /**
    * Reports whether discovery is the current mode. offloadMode is private, starts as
    * OFFLOAD_DATA_COLLECTION in the static initializer and is otherwise written only through
    * setOffloadMode.
    */
   public static boolean isOffloadDiscovery()
    {
		 try {
		 if(offloadMode == OffLoadMode.OFFLOAD_DISCOVERY)
			 
			 return true;
		 return false;
		 } catch(InitFailure inifFailure) {
			 return false;
		 }
    }

    public static boolean isOffloadDataCollection()
    {
        return offloadMode == OffLoadMode.OFFLOAD_DATA_COLLECTION;
    }
	/**
	 * Public setter for the mode read by the two checks above; handleDiscoveryMessage uses it to
	 * move to data collection once a component GUID arrives.
	 */
	public static void setOffloadMode(OffLoadMode p_offLoadMode)
    {
           offloadMode = p_offLoadMode;
    }
	
private static final String transmitWorkersKey = "TRANSMIT_WORKERS";
private static final String eventQueueCapacityKey = "EVENT_QUEUE_CAPACITY";
/**
 * processAgentMessage treats a reply whose first '!;-;!'-separated field equals this text as the
 * offload pong.
 */
private static final String offloadPongMessage = "OFFLOAD - PONG";
private static final String jvmGuidAckMessage = "New_JvmGuid_OK";
private static final String componentDiscoveredPrefix = "COMPONENT_DISCOVERD_";
private static final String logFileCleanUpKey = "LOG_FILE_CLEAN_UP";
private static final String grantLogHomeAccessKey = "GRANT_LOG_HOME_FILE_ACCESS_FOR_AGENT";
public static final String dataCollectingTimePercentageKey = "DATA_COLLECTING_TIME_PERCENTAGE";
/**
 * Fallbacks that loadTransmitWorkers and loadEventQueueCapacity apply when a configured value is
 * present but not a positive integer.
 */
private static final int defaultTransmitWorkers = 5;
private static final int defaultQueueCapacity = 100000;

private static int transmitWorkers;
private static int offloadQueueCapacity;
private static String collectorIp;
private static boolean logFileCleanUpEnabled;
private static String applicationName;
private static String tierName;
private static boolean autoNaming;
private static boolean agentIpDiscovery;
private static boolean containerStartupDiscovery;
/**
 * Both waits are kept in milliseconds; their loaders take minutes and multiply by 60000.
 */
private static long discoveryMaxWaitTime;
private static long mbeanObjectMaxWaitTime;
private static int collectorPort;
private static int socketTimeout;
private static int dataCollectingTimePercentage;
/**
 * Milliseconds that connection failures must last after the last success before the agent is
 * declared unreachable; setTestFrequency sets it to twice the test frequency.
 */
private static long maxWaitTime;
private static long heartBeatInterval;
/**
 * Epoch milliseconds of the last successful exchange. A value of zero or below means none has been
 * recorded yet, which updateAgentConnectionState treats as a fresh start.
 */
private static long lastActiveConnectionTime;
/**
 * Set when the unreachable state is entered, so the unreachable warning is logged once per outage
 * rather than on every failed attempt.
 */
private static boolean agentUnreachable;
/**
 * Fallback list returned by getAgentPortOrder when AGENT_PORT_ORDER is empty or cannot be read.
 */
private static final String defaultPortOrder[] = {
        "11700", "12700", "13700", "14700", "15700", "16700", "17700", "18700",
        "19700", "20700"
    };
	
    /**
     * Starts as NONE. setNodeId ignores null or empty values, so the placeholder stays until a
     * real ID is supplied.
     */
    private static String nodeId;
    /**
     * Serializes the file writes made by updateConfigProps and updateCustomProps.
     */
    private static final Object configLock = new Object();
    /**
     * Selects where updateConfigProps and updateCustomProps put changes: when true they go to the
     * in-memory copies, when false to the files on disk.
     */
    private static boolean diskWrite;
   
	 private static OffLoadMode offloadMode;
	
	 static {
	        // These defaults hold until loadOffloadConfigs runs, and loaders that receive a null
	        // or empty property leave them in place. Static fields declared further down with
	        // their own initializers are set after this block, in textual order.
	        try {
	            transmitWorkers = defaultTransmitWorkers;
	            offloadQueueCapacity = defaultQueueCapacity;
	            collectorIp = "127.0.0.1";
	            logFileCleanUpEnabled = true;
	            applicationName = "MyApp";
	            tierName = "MyTier";
	            autoNaming = true;
	            agentIpDiscovery = true;
	            containerStartupDiscovery=false;
	            discoveryMaxWaitTime = 15 * 60 * 1000;  // 15 min default
	            mbeanObjectMaxWaitTime = 3 * 60 * 1000;   // 3 min default
	            collectorPort = 13700;
	            socketTimeout = 1000;
	            dataCollectingTimePercentage = 20;
	            // 300000 ms is five minutes; setTestFrequency replaces it with twice the test
	            // frequency.
	            maxWaitTime = 300000;
	            heartBeatInterval = 3 * 60 * 1000;
	            lastActiveConnectionTime = -1;
	            agentUnreachable = false;


	            nodeId = "NONE";
	            diskWrite = false;
	            offloadMode = OffLoadMode.OFFLOAD_DATA_COLLECTION;
	            uuidCapacity = BtmSettings.defaultUuidCapacity;
	            uuidOnSameThread = false;
	            enableServiceNameForTransaction = true;
	        }
	        catch(InitFailure inifFailure) {}
	    }
	
static int getTransmitWorkers()
{
    return transmitWorkers;
}

/**
 * Derives the unreachable threshold from the test frequency. A frequency of 60000 ms gives a
 * maxWaitTime of 120000 ms.
 */
static void setTestFrequency(long p_frequency)
	{
			  setMaxWaitTime(p_frequency);
	 }	    

/**
 * Returns the port order as a fixed-size list of strings. AGENT_PORT_ORDER is split on commas
 * without trimming, so "11700,12700" gives two clean entries while "11700, 12700" keeps a leading
 * space in the second. If the property is empty, or reading it throws, the default list is
 * returned.
 */
static List getAgentPortOrder(){
	    String ports[] = defaultPortOrder ;
	    List portOrder = Arrays.asList(ports) ;
	    String agent_port_order = "";
	    try {
	      agent_port_order = ConfigUtil.getProperty("AGENT_PORT_ORDER");
	      if(agent_port_order != null && agent_port_order.length() > 0){
	        ports = agent_port_order.split(",");
	      }else{
	        Log.logger.warn( " AGENT_PORT_ORDER empty , so using default port order :{} " , ports);
	      }
	      portOrder= Arrays.asList(ports) ;
	      Log.logger.info( " Given AGENT_PORT_ORDER : {}" , portOrder);
	    }catch ( Exception e) {
	      Log.logger.debug( " Given AGENT_PORT_ORDER : {}" , agent_port_order);
	      Log.logger.warn( " Unable to parse AGENT_PORT_ORDER , so using default port order :{} " , ports , e);
	    }
	    return portOrder;
	  }
	  
/**
 * Only loadTransmitWorkers calls this, after validation, so the value stored here is always
 * positive.
 */
private static void setTransmitWorkers(int p_transmitWorkerThreads)
{
	try {
		   transmitWorkers = p_transmitWorkerThreads;
		    Log.logger.info("Assigning {} worker threads for sending data to eG Agent", transmitWorkers); 
	}
	catch(InitFailure inifFailure){}
}
static int getOffloadQueueCapacity()
{
    return offloadQueueCapacity;
}
private static void setOffloadQueueCapacity(int p_queueCapacity)
{
    try
    {
       offloadQueueCapacity = p_queueCapacity;
        Log.logger.info("Assigning offLoad worker threads queue capacity as  : {}", offloadQueueCapacity);
    }
    catch(InitFailure inifFailure) { }
}
/**
 * Private; it is reached through setTestFrequency and stores double the given frequency.
 */
private static void setMaxWaitTime(long p_frequency)
{
    try {
          maxWaitTime = p_frequency *2;
          Log.logger.debug( " Assigned maxWaitTime is  : {} for the test frequency of {} " , maxWaitTime , p_frequency);
    }catch(InitFailure inifFailure){}
}

/**
 * Lets a caller seed or overwrite the timestamp that updateAgentConnectionState measures failures
 * against.
 */
static void setLastActiveConnectionTime( long p_lastActiveConnTime)
{
    try {
          lastActiveConnectionTime = p_lastActiveConnTime;
          Log.logger.trace( " Last Agent active connection Time : {} " , lastActiveConnectionTime);
    }catch(InitFailure inifFailure){}
}
/**
 * Tracks reachability from the outcome of each connection attempt. The first call only stamps the
 * current time, whatever the outcome. Later successes restamp the time and mark the agent
 * reachable. A failure changes state only once the time since the last success reaches
 * maxWaitTime. With maxWaitTime 120000 and a last success at t=0, a failure at 90000 does nothing,
 * while one at 120000 marks the agent unreachable and empties the queue.
 */
static void updateAgentConnectionState( boolean p_isConnectionSuccess)
{
          if( lastActiveConnectionTime <=0){
              //Initially we dont know last active connection time so assume that it is active connection
            lastActiveConnectionTime = NetworkUtil.currentTime();
            agentUnreachable = false;
            return;
          }
          if (p_isConnectionSuccess) {
        	  
            lastActiveConnectionTime = NetworkUtil.currentTime();
            ConfigUtil.setAgentReachable(true);
            agentUnreachable = false;
            Log.logger.info( "eG Java BTM is able to talk with eG Agent & lastActiveConnectionTime is {} " , new Date(lastActiveConnectionTime));
            return;
          }else {

            //eg agent is down or crashed or not reachable
            long currentTime =  NetworkUtil.currentTime();
            // Failures inside the window leave both the reachability state and the queue
            // untouched.
            if (currentTime - lastActiveConnectionTime >= maxWaitTime) {
              ConfigUtil.setAgentReachable(false);
              //Clear old data in queue
              if (!agentUnreachable) {
                // The warning fires only on the transition into the unreachable state, because
                // agentUnreachable is set just below and stays set until a success.
                Log.logger.warn("eG Agent is not reachable from {} ", new Date( lastActiveConnectionTime));
                if(OffloadQueue.getInstance().size() > 0){
                   OffloadQueue.getInstance().clear();
                  // The size is read again after the clear, so the logged figure shows what is
                  // left in the queue.
                  int queueSize= OffloadQueue.getInstance().size();
                  Log.logger.warn( " Clearing collected information to avoid performance overhead. Current Queue size is : {} " , queueSize);
                }
             }
              agentUnreachable = true;
              //always clear the queue
              OffloadQueue.getInstance().clear();
              return;
            }
          }
  }

 /**
  * Accepts yes/true or no/false in any case. Any other non-empty value leaves the current setting
  * unchanged, though it is still logged as the value set. Null or empty input is only logged.
  */
 static void loadAgentIpDiscovery( String agentIpDiscoveryStrVal)
  {
    try {
      if (agentIpDiscoveryStrVal != null && agentIpDiscoveryStrVal.length() > 0){
        if (agentIpDiscoveryStrVal.equalsIgnoreCase("yes") || agentIpDiscoveryStrVal.equalsIgnoreCase("true")) {
          agentIpDiscovery = true;
        } else if (agentIpDiscoveryStrVal.equalsIgnoreCase("no") || agentIpDiscoveryStrVal.equalsIgnoreCase("false")) {
          agentIpDiscovery = false;
        }
        Log.logger.debug("Agent Ip Discovery value is set as : {}", agentIpDiscovery);
      } else {
        Log.logger.debug("Agent Ip Discovery value is not valid {} ", agentIpDiscoveryStrVal);
      }
    } catch (Exception e) {
      Log.logger.warn("Agent Ip Discovery value {}  is not Valid {} ", agentIpDiscoveryStrVal, e);
    }
  }

 static boolean isAgentIpDiscovery()
  {
    return agentIpDiscovery;
  }


/**
 * Parses TRANSMIT_WORKERS. Zero, negative or non-numeric values fall back to 5 workers, while null
 * or empty input keeps the current count. For example, "8" gives 8 and "0" gives 5.
 */
private static void loadTransmitWorkers(String p_transmitWorkersStrVal)
  {
	 
    if(p_transmitWorkersStrVal != null && p_transmitWorkersStrVal.length() > 0)
    {
      try
      {
        int txWorkers = Integer.parseInt(p_transmitWorkersStrVal);
        if(txWorkers > 0)
        {
          setTransmitWorkers(txWorkers);
        } else
        {
          Log.logger.info("Given value for {} is not valid, so considering default value", "TRANSMIT_WORKERS");
          setTransmitWorkers(defaultTransmitWorkers);
        }
      }
      catch(Exception exe)
      {
        setTransmitWorkers(defaultTransmitWorkers);
      }
    }
  }
  

/**
 * Boolean.parseBoolean returns true only for "true" in any case, so "yes" turns clean-up off. Null
 * or empty input keeps the default of true.
 */
private static void loadLogFileCleanUp(String p_logFileCleanUpStrVal)
  {
    if(p_logFileCleanUpStrVal != null && p_logFileCleanUpStrVal.length() > 0)
    {
      try
      {
        setLogFileCleanUp(Boolean.parseBoolean(p_logFileCleanUpStrVal));
      }
      catch(Exception exe)
      {
        setLogFileCleanUp(true);
      }
    }
  }

private static void setLogFileCleanUp(boolean p_fileCleanUp)
{
    try
    {
        logFileCleanUpEnabled = p_fileCleanUp;
        Log.logger.info("Assigning status {} for log file clean-up on eG BTM", logFileCleanUpEnabled);
    }catch(InitFailure inifFailure){}
}
public static boolean isLogFileCleanUp()
{
    return logFileCleanUpEnabled;
}
/**
 * Same rules as loadTransmitWorkers, with a fallback of 100000: "50000" is kept, while "-1" or
 * "abc" gives 100000.
 */
private static void loadEventQueueCapacity(String p_eventQueueCapacityStrVal)
{
	
  if(p_eventQueueCapacityStrVal != null && p_eventQueueCapacityStrVal.length() > 0)
  {
    try
    {
      int txWorkersQueueCapacity = Integer.parseInt(p_eventQueueCapacityStrVal);
      if(txWorkersQueueCapacity > 0)
        setOffloadQueueCapacity(txWorkersQueueCapacity);
      else
      {
        Log.logger.info("Given value for {}  is not valid, so considering default value", "EVENT_QUEUE_CAPACITY");
        setOffloadQueueCapacity(defaultQueueCapacity);
      }
    }
    catch(Exception exe)
    {
      setOffloadQueueCapacity(defaultQueueCapacity);
    }
  }
}
/**
 * Marks the collector as configured only when an IP is set and the port is above 1024. It runs
 * after every accepted IP or port change, so the OffloadState flag reflects both current values.
 */
private static void applyCollectorEndpoint()
  {
    if(collectorIp != null && collectorPort > 1024)
    {
    	OffloadState.getInstance().setCollectorConfigured(true);
      Log.logger.debug("Collector Agent IP & Port is - {} {} ", collectorIp, collectorPort);
    } else
    {
    	OffloadState.getInstance().setCollectorConfigured(false);
    }
  }
/**
 * resolveCollectorIp may replace the given IP with an environment or system-property value. A null
 * or empty result keeps the previous IP and leaves the configured flag as it was.
 */
static void setCollectorIp(String p_collectorIp)
{
    try
    {
        String ip = resolveCollectorIp(p_collectorIp, false);
        if(ip != null && ip.length() > 0)
        {
          collectorIp = ip;
          Log.logger.debug("Collector AgentIP is assigned as : {} ", collectorIp);
          applyCollectorEndpoint();
        } else
        {
          Log.logger.warn("Collector AgentIP is not avaialble {} ", ip);
        }
    }catch(InitFailure inifFailure){}
}
public static boolean _collectorIpResolved = false;

/**
 * Looks for EG_COLLECTOR_IP in the environment first, then the eg.collector.ip system property, or
 * eg.agent.ip when p_isItLocalAgentIp is true; each hit records its source label. The found value
 * is returned whenever the static _collectorIpResolved flag is true, and this method sets that
 * flag once NetworkUtil.isValidIp accepts a found value. Otherwise p_collectorIp comes back
 * unchanged.
 */
static String resolveCollectorIp(String p_collectorIp, boolean p_isItLocalAgentIp) { 
	  String ip = null;
	  try {
	    ip = System.getenv("EG_COLLECTOR_IP");
	    if( ip != null){
	      setCollectorIpSource("Environment variable - EG_COLLECTOR_IP");
	    }else if (ip == null) {
	      String preferProperty="eg.collector.ip";
	      if(p_isItLocalAgentIp){
	        preferProperty = "eg.agent.ip";
	      }
	      ip = System.getProperty(preferProperty);
	      if( ip != null){
	        setCollectorIpSource("System Property -" + preferProperty);
	      }
	    }
	    if (ip != null && NetworkUtil.isValidIp(ip)){
	      _collectorIpResolved = true;
	    }
	  } catch (Exception e) {
	    Log.logger.error("exception while finding collector AgentIP using Environment Variable / System Properties : {} ", e);
	  }
	  if( _collectorIpResolved){
	    Log.logger.warn("INFO : [eG Collector IP] decided from {} and value is  : {} " , getCollectorIpSource() , ip );
	    return ip;
	  }
	  Log.logger.warn("INFO : [eG Collector IP] unable to find collector ip using environment variable / system property using the existing one i.e : {} " , p_collectorIp );
	  if (!_collectorIpResolved) {
	    printBtmLog("INFO", "[eG Collector IP] unable to find collector ip using environment variable / system property using the existing one i.e  : " + p_collectorIp);
	  }
	  return p_collectorIp;
	}
 /**
  * Writes a timestamped line to standard output rather than through Log.logger. An empty level
  * becomes INFO, and a null message prints nothing.
  */
 private static void printBtmLog( String p_logLevel , String p_message){
	    if( p_logLevel == null || p_logLevel.length()==0) p_logLevel = "INFO";
	    if(p_message != null){
	      System.out.println( new Date() + " " + p_logLevel + "  [eG BTM] - " + p_message);
	    }
	  }

/**
 * Port precedence is EG_COLLECTOR_PORT, then the eg.collector.port system property, then the given
 * value from AGENT_PORT. Only ports above 1024 are accepted: "15700" becomes the port and is
 * pushed to AgentPortHolder, "80" is logged and the previous port is kept, and a non-numeric value
 * resets the port to 13700.
 */
private static void loadCollectorPort(String p_collectorPortStrVal)
{
	  
    String collectorAgentPort = null;
    //Get from Env variable if found
	  collectorAgentPort = System.getenv("EG_COLLECTOR_PORT");
	  if( collectorAgentPort != null){
	    setCollectorPortSource("Environment variable - EG_COLLECTOR_PORT ");
	  } else {
	    collectorAgentPort = System.getProperty("eg.collector.port");
	    if(collectorAgentPort != null && collectorAgentPort.length() >0){
	      setCollectorPortSource("System Property - eg.collector.port ");
	    }
	  }
	  if(collectorAgentPort != null){
	    //A port from the environment or a system property overrides the given value
	    p_collectorPortStrVal = collectorAgentPort;
	  }else{
	    setCollectorPortSource("config.props - Property : AGENT_PORT");
	  }
	  if (p_collectorPortStrVal != null && p_collectorPortStrVal.length() > 0)
	    {
	      try
	      {
	        int portVal = Integer.parseInt(p_collectorPortStrVal);
	        if(portVal > 1024){
	          collectorPort = portVal;
	          AgentPortHolder.getInstance().setPort(collectorPort);
	          Log.logger.debug("collectorAgentPort : {} " , collectorPort);
	          applyCollectorEndpoint();
	        }else{
	          Log.logger.debug("collectorAgentPort is not Valid :{} " , portVal);
	        }
	      }
	      catch (Exception exe)
	      {
	            collectorPort = 13700;
	            setCollectorPortSource("default assigned");
	            Log.logger.debug("collectorAgentPort is not Valid : {} , Assigning default value of {} " , p_collectorPortStrVal, collectorPort);
	      }
	  
	}
	Log.logger.warn("INFO : [eG Collector Port] decided from {} and value is  : {} " , getCollectorPortSource() , p_collectorPortStrVal );
}

	/**
	 * Sets the socket timeout in milliseconds with a floor of 1000: "500" or non-numeric input
	 * gives 1000, and "5000" gives 5000. Null or empty input keeps the current value.
	 */
	private static void loadSocketTimeout(String p_socketTimeoutStrVal)
  {
    
        if(p_socketTimeoutStrVal != null && p_socketTimeoutStrVal.length() > 0)
        {
       
        try
        {
          int timeout = Integer.parseInt(p_socketTimeoutStrVal);
          if(timeout > 1000)
          {
            socketTimeout = timeout;
        }else
        {
                    socketTimeout = 1000;
          }

          Log.logger.debug("Assigned SocketConnection TimeOut as {} ",socketTimeout);
        }
        catch(Exception exe)
        {
            socketTimeout = 1000;
          Log.logger.debug("SocketConnection TimeOut is not Valid : {} , Assigning default value of  {} ", p_socketTimeoutStrVal, socketTimeout);
        }
      
    }
 }

/**
 * A real name replaces the current one. "none" in any case puts back MyApp when another name is
 * set, and changes nothing when the name is already MyApp. Null or empty input leaves the name
 * unchanged.
 */
static void setApplicationName(String p_application_name)
{ 
   
    try
    {
        if (p_application_name != null && (p_application_name.length() > 0) && !p_application_name.equalsIgnoreCase("none")){
            applicationName = p_application_name;
		    Log.logger.debug("Application Name | Service Name assigned as : {} ", applicationName);
		} else if(p_application_name != null && p_application_name.equalsIgnoreCase("none") && !applicationName.equals("MyApp")){
				applicationName = "MyApp";
				Log.logger.debug("Default Application Name | Service Name assigned : {} ", applicationName);
		}else{
			Log.logger.debug("Application Name is not valid {} ", p_application_name);
		}
	}catch(Exception e){
		applicationName = "MyApp";
		Log.logger.warn("Application Name is not valid {} ", e);
	}
}
/**
 * Follows the same rules as setApplicationName for the tier, with MyTier as the default; here the
 * default comparison ignores case.
 */
static void setTierName(String p_tierName)
{
	try
    {
        if (p_tierName != null && (p_tierName.length() > 0) && !p_tierName.equalsIgnoreCase("none")){
            tierName = p_tierName;
			Log.logger.debug("Tier Name | Group Name assigned as : {} ", tierName);
		}else if(p_tierName != null && p_tierName.equalsIgnoreCase("none") && !tierName.equalsIgnoreCase("MyTier")){
				tierName = "MyTier";
				Log.logger.debug("Default Tier Name | Group Name assigned : {} ", tierName);
		}else{
			Log.logger.debug("Tier Name is not valid {} ", p_tierName);
		}
	}catch(Exception e){
		tierName = "MyTier";
		Log.logger.warn("Tier Name - {} - is not Valid {}", p_tierName, e);
	}
}

static final String appRenameOk = "APP_RENAME_OK";
static final String tierRenameOk = "TIER_RENAME_OK";

 /**
  * Uses the same yes/true/no/false parsing as loadAgentIpDiscovery; unrecognised values keep the
  * current auto-naming flag.
  */
 private static void loadAutoNaming(String p_autoNaming)
  {
    try {
      if (p_autoNaming != null && p_autoNaming.length() > 0){
        if (p_autoNaming.equalsIgnoreCase("yes") || p_autoNaming.equalsIgnoreCase("true")) {
          autoNaming = true;
        } else if (p_autoNaming.equalsIgnoreCase("no") || p_autoNaming.equalsIgnoreCase("false")) {
          autoNaming = false;
        }
        Log.logger.debug("AutoNaming value is set as : {}", autoNaming);
      } else {
        Log.logger.debug("AutoNaming value is not valid {} ", p_autoNaming);
      }
    } catch (Exception e) {
      Log.logger.warn("AutoNaming value {}  is not Valid {} ", p_autoNaming, e);
    }
  }
  
  /**
   * Reads the interval in minutes and stores milliseconds; the long literal makes the product a
   * long. "5" gives 300000, while zero, negative or non-numeric input gives the 3-minute default
   * of 180000.
   */
  private static void loadHeartBeatInterval( String p_heartBeatInterval){
    if (p_heartBeatInterval != null && p_heartBeatInterval.length() > 0){
      try {
        int interval = Integer.parseInt(p_heartBeatInterval);
        if(interval > 0){
          heartBeatInterval = interval * 60 *1000l;
        }else {
          heartBeatInterval = 3 * 60 * 1000;
        }
        Log.logger.debug("Assigned Heart Beat Interval Time as {} " , heartBeatInterval);
      } catch( Exception e){
    	heartBeatInterval = 3 * 60 * 1000;
        Log.logger.debug("Heart Beat Interval Time is not Valid : {} , Assigning default value of  {} " , p_heartBeatInterval, heartBeatInterval);
      }
    }
  }
	static long getHeartBeatInterval()
{
    return heartBeatInterval;
}
static boolean isAutoNaming()
{
    return autoNaming;
}
 static String getCollectorIp()
{
    return collectorIp;
}
static String getApplicationName()
{
    return applicationName;
}
static String getTierName()
{
    return tierName;
}
static int getCollectorPort()
{
    return collectorPort;
}
static int getSocketTimeout()
{
    return socketTimeout;
}

/**
 * These wrappers forward to the OffloadState singleton, which holds the shared connection and
 * collection flags. The query methods below answer false when InitFailure is raised.
 */
static void setDataCollectionEnabled(boolean p_bEnabled)
{
    try
    {
        OffloadState.getInstance().setDataCollectionEnabled(p_bEnabled);
    }catch(InitFailure inifFailure){}
}

public static boolean isDataCollectionReady()
{
    try{
    	return OffloadState.getInstance().isDataCollectionEnabled();
    }catch(InitFailure inifFailure){}
    return false;
}

static boolean isOffloadConnected()
{
    try{
    	return OffloadState.getInstance().isOffloadConnected();
    }catch(InitFailure inifFailure){}
    return false;
}
/**
 * Only the offload-connected flag is cleared; the other OffloadState flags are left as they are.
 */
static void clearDiscoveryState()
{
    try
    {
        OffloadState.getInstance().setOffloadConnected(false);
    }catch(InitFailure inifFailure){}
}
public static boolean isDataPending()
{
    try{
    	return OffloadState.getInstance().isDataPending();
    }catch(InitFailure inifFailure){}
    return false;
} 

static void resetDataPending()
{
    try
    {
        OffloadState.getInstance().setDataPending(false);
    }
    catch(InitFailure inifFailure) { }
}

public static boolean isConnectionOpen()
{
    try
    {
       
        return OffloadState.getInstance().isConnectionOpen();
    }
    catch(InitFailure inifFailure)
    {
        return false;
    }
}

static void resetConnection()
{
    try
    {
    	OffloadState.getInstance().setConnectionOpen(false);
      
    }catch(InitFailure inifFailure){}
}

/**
 * Handles a reply received during discovery. A COMPONENT_DISCOVERD_ message carries the JVM GUID:
 * the prefix is removed ("COMPONENT_DISCOVERD_ab12" yields "ab12"), data collection is enabled,
 * the ACK flags are reset, the mode switches to data collection, the GUID is saved as
 * COMPONENT_GUID, and an acknowledgement plus the HTTP port list are queued. Any other text goes
 * to processAgentMessage. The literal string "null" and the empty string are rejected.
 */
static boolean handleDiscoveryMessage( String p_strMessage, AgentChannel p_channel , String p_message)
  { 
    try
    {
      if(p_strMessage.equals("null") || p_strMessage.equals(""))
          return false;
      if(p_strMessage.startsWith("COMPONENT_DISCOVERD_"))
      {
          // String.replace removes every occurrence of the prefix. A message with nothing after
          // the prefix is rejected below.
          String jvmGUID = p_strMessage.replace("COMPONENT_DISCOVERD_", "");
          if(jvmGUID.equals(""))
          {
              Log.logger.warn("Found Invalid message from eG Agent during Discovery - {}.", p_strMessage);
              return false;
          }
          ConfigUtil.setAgentReachable(true);
          OffloadState offloadState = OffloadState.getInstance();
          offloadState.setDataCollectionEnabled(true);
          resetAckFlags(); //reset ACK flags
          setOffloadMode(OffLoadMode.OFFLOAD_DATA_COLLECTION);
          HashMap configProperties = new HashMap();
          configProperties.put("COMPONENT_GUID",jvmGUID);
          Log.logger.warn("********************************************************************************");
          Log.logger.info("Found JVM GUID for this JVM during Discovery - {}.", jvmGUID);
          Log.logger.warn("INFO:- Found JVM GUID for this JVM during Discovery - {}.", jvmGUID);
          Log.logger.warn("********************************************************************************");
          AgentRefresher.printLog("INFO"," Component GUID  : " + jvmGUID);
          updateConfigProps(configProperties);
          OffloadQueue offloadQueue = OffloadQueue.initInstance(true);
          // The acknowledgement has three fields joined by '!;-;!': ACK4BTM_, the GUID from
          // ConfigUtil.getJvmGuid(), and New_JvmGuid_OK.
          StringBuilder responseBuffer = new StringBuilder();
          responseBuffer.append("ACK4BTM_").append("!;-;!");
          responseBuffer.append(ConfigUtil.getJvmGuid()).append("!;-;!");
          responseBuffer.append("New_JvmGuid_OK");
          //adding response to queue 
          offloadQueue.enqueue(responseBuffer.toString());
          
          //Add HTTP port list into the queue
          enqueueDiscoveryInfo(offloadQueue);
          Log.logger.info("[COMPONENT_DISCOVERD] message [{}] added into the queue & current queue size {} " ,responseBuffer, offloadQueue.size());
          return true;
      }else 
     {
    	   boolean isValid = processAgentMessage(p_strMessage, p_channel,getCollectorPort(),p_message);
          if(!isValid)
          {
            Log.logger.warn("Found Invalid message from eG Agent during Discovery - {}.", p_strMessage);
            return false;
         }else 
        	 return true;
      }
    } catch(InitFailure inifFailure){}
    return false;
}
/**
 * Queues a MethodInfo whose properties carry the JVM GUID, a NodeID of 0 and the container's HTTP
 * and HTTPS port list from DiscoveryContext. Any exception is logged at debug level and swallowed,
 * so handleDiscoveryMessage still returns true.
 */
private static void enqueueDiscoveryInfo(OffloadQueue offloadQueue) {

  MethodInfo methodInfo = null;
  final String GUID = "JvmGUID";
  final String NODE_ID = "NodeID";
  final String ListOfHTTPPorts = "CONTAINER_HTTP_HTTPS_PORT_LIST";
  
  try {

    //Adding HTTPPortsList into queue

    methodInfo = new MethodInfo();
    Map properties = new HashMap();

    properties.put(GUID, ConfigUtil.getJvmGuid());
    properties.put(NODE_ID, new Long(0));
    properties.put(ListOfHTTPPorts, DiscoveryContext.getInstance().getHttpPortList());
    
    methodInfo.setProperties(properties);

    //Adding into the queue
    offloadQueue.enqueue(methodInfo);

    Log.logger.debug("Added the HTTP port list to queue : {} ",properties);
    
  } catch (Exception e) {
    Log.logger.debug("Unable to add HTTP port list into queue - {}." , e);
  }
}
  /**
   * Dispatches an agent reply. If HandlerRegistry returns a handler for the message, that handler
   * receives p_message and its result is returned. Otherwise only an offload pong is accepted: the
   * text must start with OFFLOAD - PONG and its first '!;-;!' field must equal it ignoring case.
   * "OFFLOAD - PONG!;-;!x" matches, but "OFFLOAD - PONGX" does not. A match moves the JVM to
   * offload mode on p_port.
   */
  static boolean processAgentMessage(String p_strMessage,AgentChannel p_channel, int p_port, String p_message){
	  
	    try{
    	if(p_strMessage == null || p_strMessage.equals("null") || p_strMessage.equals(""))
            return false;
        //Look up the registered handler for this message

        MessageHandler handler = HandlerRegistry.getInstance().getHandler(p_strMessage);
       
        if(handler != null)
            return handler.handleReply(p_message );
        else
        {
            
           if (p_strMessage.startsWith( offloadPongMessage ) && p_strMessage.split("!;-;!")[0].equalsIgnoreCase( offloadPongMessage ))
            {
                Log.logger.debug("[ACK] Received {} from eG Agent, marking this JVM running as OFFLoad mode.",
                    offloadPongMessage);
                switchToOffloadMode(p_channel, p_port+"");
                return true;
            }
        }
	    }catch(InitFailure inifFailure){}
        return false;
    }

  /**
   * Switches to offload mode in a fixed order. It clears the uninitialize flag, marks the agent
   * reachable, and enables offload in OffloadState. It then applies the port, where the
   * environment variable and system property still win over p_port, and saves PUSH_TO_AGENT_MODE,
   * BACKWARD_COMPATIBILITY_CHECK and AGENT_PORT. Finally it enables offload on the channel and
   * stops the old model server if it runs. A failed stop is only logged, so the switch still
   * completes.
   */
  private static void switchToOffloadMode(AgentChannel p_channel, String p_port){
        boolean forUnInitialize = false;
        
        ConfigUtil.setUnInitialize( forUnInitialize );
        ConfigUtil.setAgentReachable(true);
        OffloadState.getInstance().enableOffloadMode();
        loadCollectorPort(p_port);
        Log.logger.info("eG Agent OFFLoad Port (new) {} is assigned for this JVM." , p_port);
        HashMap properties = new HashMap();
        properties.put("PUSH_TO_AGENT_MODE", "true");
  		properties.put("BACKWARD_COMPATIBILITY_CHECK", "false");
  	    properties.put("AGENT_PORT",p_port);
        updateConfigProps(properties);
        p_channel.setOffloadEnabled(true);
        try
        {
           if(OldModelServer.isRunning())
           {

                OldModelServer.stop(true);
           }
        
            
        }catch(Exception stopFailure){
          Log.logger.warn("Unable to initiate stop operation of old model BTM server.",stopFailure);
        }
        Log.logger.debug("This JVM is running in OFFLoad mode, shutting down Non-Offload mode & Is Old Model BTM Running ? {}", OldModelServer.isRunning());
       
        Log.logger.debug("Initializing Java BTM ThreadPool Manager & Worker Threads for OFFLoad mode.");
        // The returned queue is not used; the call is made only for what getInstance initialises,
        // as the log line above announces.
        OffloadQueue.getInstance();
  }
/**
 * Reads every setting from the config properties in one pass. Each loader handles its own bad
 * input, while the outer catch logs anything else and stops, leaving the later settings at their
 * earlier values.
 */
static void loadOffloadConfigs(){
    try{
        loadTransmitWorkers(ConfigUtil.getProperty(transmitWorkersKey));
        loadEventQueueCapacity(ConfigUtil.getProperty(eventQueueCapacityKey));
        // The node ID system property takes precedence over the NODE_ID config property.
        String nodeIdValue = System.getProperty("eG_Node_ID");
        if( nodeIdValue == null || nodeIdValue.length() <=0 )
            nodeIdValue = ConfigUtil.getProperty("NODE_ID");
        setNodeId(nodeIdValue);
        
        loadUuidCapacity(ConfigUtil.getProperty("UUID_CAPACITY"));
        
        loadMarkOutboundErrors(ConfigUtil.getProperty(markOutboundErrorsKey));
        loadIgnoredStatusCodes(ConfigUtil.getProperty(ignoredStatusCodesKey));
        loadIgnoredExternalUrls(ConfigUtil.getProperty(ignoredExternalUrlsKey));
        loadEnableServiceName(ConfigUtil.getProperty("ENABLE_SERVICE_NAME_FOR_TRANSACTION"));
        
        loadUuidOnSameThread(ConfigUtil.getProperty("UUID_ON_SAME_THREAD"));
        
        //Collector IP Resolution - Use Container IP if its running in Container.
        if(ContainerDetector.getInstance().isContainer()){
        String containerIP = ConfigUtil.getProperty("AGENT_CONTAINER_IP");
        // The source label is set before setCollectorIp, so it stays accurate when no environment
        // variable or system property overrides the config value; resolveCollectorIp replaces the
        // label when one does.
        setCollectorIpSource("config.props - Property - AGENT_CONTAINER_IP ");
          setCollectorIp(containerIP);
        }
        else
        {
          String agentLocalIp = ConfigUtil.getProperty("AGENT_IP");
          setCollectorIpSource("config.props - Property - AGENT_IP ");
          setCollectorIp(agentLocalIp);
         }
        //loadCollectorPort also checks the System/Env properties
        loadCollectorPort(ConfigUtil.getProperty("AGENT_PORT"));
        
        loadSocketTimeout(ConfigUtil.getProperty("AGENT_SOCKET_TIMEOUT"));
        
        // The application name comes from the application-name system property, then the
        // service-name one, then APPLICATION_NAME. The tier name below follows the same three-step
        // order.
        String app_name = System.getProperty("eG_Application_Name");
        if( app_name == null || app_name.length() <=0 ){
          app_name = System.getProperty("eG_Service_Name");
        }
        if( app_name == null || app_name.length() <=0 )
        {
          app_name = ConfigUtil.getProperty("APPLICATION_NAME");
        }
        setApplicationName(app_name);

        String tier_name = System.getProperty("eG_Tier_Name");
        if( tier_name == null || tier_name.length() <=0 ){
          tier_name = System.getProperty("eG_Group_Name");
        }
        if( tier_name == null || tier_name.length() <=0 )
        {
          tier_name = ConfigUtil.getProperty("TIER_NAME");
        }
        setTierName(tier_name);
        
        
        loadAutoNaming(ConfigUtil.getProperty("AUTO_NAMING"));
        
        loadAgentIpDiscovery(ConfigUtil.getProperty("DISCOVER_AGENT_IP"));
        
        loadDiskWrite(ConfigUtil.getProperty("WRITE_CONFIG_IN_DISK"));

        loadContainerStartupDiscovery(ConfigUtil.getProperty("DISCOVER_CONTAINER_ON_STARTUP"));
        
        loadDiscoveryMaxWaitTime(ConfigUtil.getProperty("DISCOVERY_MAX_WAIT_TIME"));

        loadMbeanMaxWaitTime(ConfigUtil.getProperty("MBEAN_OBJECT_MAX_WAIT_TIME"));
        
        loadHeartBeatInterval(ConfigUtil.getProperty("HEARTBEAT_INTERVAL_TIME"));
        
        loadLogFileCleanUp(ConfigUtil.getProperty(logFileCleanUpKey));
        
        // Only a positive integer replaces the default of 20. Zero or negative values are ignored
        // without a log entry, and non-numeric ones are logged.
        String dataCollectingTimePercentage = ConfigUtil.getProperty(dataCollectingTimePercentageKey);
        if(dataCollectingTimePercentage != null && dataCollectingTimePercentage.trim().length() > 0)
        {
        	 try
             {
               int percentage = Integer.parseInt(dataCollectingTimePercentage);
               if(percentage > 0)
                 setDataCollectingTimePercentage(percentage);
             }catch(Exception ex)
             {
               Log.logger.warn("Exception occurred while converting the value : {} for the property {} ", dataCollectingTimePercentage, dataCollectingTimePercentageKey);
             }
        }
    }catch(Exception exception){
        Log.logger.warn( " Unable to update offload configs from props file {}" , exception);
    }
}
    /**
     * Saves learned properties such as COMPONENT_GUID or AGENT_PORT, and an empty map does
     * nothing. With diskWrite on, only the in-memory copy is updated. Otherwise the config props
     * file is written under configLock with a do-not-edit header, and if the file is not writable
     * the update is dropped without a log entry.
     */
    static void updateConfigProps(HashMap p_props){
        if(p_props.size() == 0 )  return;
        if( diskWrite){
            Log.logger.info("Memory copy updated for the properties from {}, Updated Details are {} " , "config.props", p_props);
            synchronized(configLock) {
                ConfigUtil.updatePropsInMemory(p_props , true);
            }
        }else{
            boolean status = ConfigUtil.isWritable(ConfigUtil.getConfigPropsPath() );
            if (!status ) return;
            synchronized(configLock) {
                ConfigUtil.writeProps(ConfigUtil.getConfigPropsPath(), p_props, "Please, Don't edit below config for the component" , false);
            }
        }
    }
    /**
     * Makes the same split as updateConfigProps, for custom props. The in-memory path copies the
     * map into a Properties object for TraceProperties; the disk path writes the custom props file
     * under configLock with no header.
     */
    static void updateCustomProps(HashMap p_props){
        if(p_props.size() == 0 )  return;
        if( diskWrite){
            Log.logger.info("Memory copy updated for the properties from {}, Updated Details are {} " , "custom.props", p_props);
            Properties tmp = new Properties();
            tmp.putAll( p_props);
            TraceProperties.updateProperties(tmp);
        }else{
            boolean status = ConfigUtil.isWritable(ConfigUtil.getCustomPropsPath() );

            if (!status ) return;
            synchronized(configLock) {
                ConfigUtil.writeProps(ConfigUtil.getCustomPropsPath(), p_props, null , true);
            }
        }
    }

static void setNodeId( String p_nodeId){
    if( p_nodeId == null || p_nodeId.length()  == 0 ){
        Log.logger.trace( "Invalid Node ID for this JVM - {}" , p_nodeId);
        return ;
    }else {
          nodeId = p_nodeId;
          Log.logger.info("This JVM is assigned with Node ID: {}" , nodeId);
    }
}
    public static String getNodeId(){
        return nodeId;
    }

 static boolean isDiskWrite(){
        return diskWrite;
    }
    static void loadDiskWrite( String p_configInDisk)  {
        try{
            if( p_configInDisk != null && p_configInDisk.length() > 0){
                if ( p_configInDisk.equalsIgnoreCase("yes") || p_configInDisk.equalsIgnoreCase("true")){
                    diskWrite = false;
                }
                else if( p_configInDisk.equalsIgnoreCase("no")  || p_configInDisk.equalsIgnoreCase("false")){
                    diskWrite = true;
                }
                Log.logger.debug( "DiskWrite value is set as : {}" ,diskWrite);
            }else{
                Log.logger.debug( "DiskWrite value is not valid {} ", p_configInDisk);
            }
        }catch(Exception e){
            Log.logger.warn("DiskWrite value {}  is not Valid {} ", p_configInDisk, e);
        }
    }


 /**
  * Uses the same parsing rules as loadAgentIpDiscovery, starting from a default of false.
  */
 static void loadContainerStartupDiscovery( String containerStartupDiscoveryStrVal){
    try{
      if( containerStartupDiscoveryStrVal != null && containerStartupDiscoveryStrVal.length() > 0){
        if ( containerStartupDiscoveryStrVal.equalsIgnoreCase("yes") || containerStartupDiscoveryStrVal.equalsIgnoreCase("true")){
            containerStartupDiscovery = true;
        }
        else if( containerStartupDiscoveryStrVal.equalsIgnoreCase("no")  || containerStartupDiscoveryStrVal.equalsIgnoreCase("false")){
            containerStartupDiscovery = false;
        }
        Log.logger.debug( "Container Startup Discovery value is set as : {}" ,containerStartupDiscovery);
      }else{
        Log.logger.debug( "Container Startup Discovery value is not valid {} ", containerStartupDiscoveryStrVal);
      }
    }catch(Exception e){
      Log.logger.warn("Container Discovery value {}  is not Valid {} ", containerStartupDiscoveryStrVal, e);
    }
  }
  public static boolean isContainerStartupDiscovery(){
    return containerStartupDiscovery;
  }

   /**
    * Converts minutes to milliseconds, so "2" gives 120000. Zero or negative input keeps the
    * current value, and non-numeric input resets it to 3 minutes.
    */
   private static void loadMbeanMaxWaitTime( String p_mbeanMaxWaitTime_s){
    if ( p_mbeanMaxWaitTime_s != null && p_mbeanMaxWaitTime_s.length() > 0){
      try{
        int maxWaitTime = Integer.parseInt(p_mbeanMaxWaitTime_s);
        if(maxWaitTime > 0){
          mbeanObjectMaxWaitTime = maxWaitTime * 60 * 1000;
          Log.logger.debug("discoveryMaxWaitTime : {} " , discoveryMaxWaitTime);
        }
      }catch( Exception e){
        mbeanObjectMaxWaitTime = 3 * 60 * 1000;
        Log.logger.debug("discoveryMaxWaitTime is not valid : {} , Assigning default value of {} " , p_mbeanMaxWaitTime_s, discoveryMaxWaitTime);
      }
    }
  }

 public static long getMbeanMaxWaitTime(){
    return mbeanObjectMaxWaitTime;
  }
 

 /**
  * Converts minutes to milliseconds, so "10" gives 600000. Zero or negative input is logged and
  * ignored, and non-numeric input resets to the 15-minute default of 900000.
  */
 private static void loadDiscoveryMaxWaitTime( String p_discoveryMaxWaitTime_s){
    if ( p_discoveryMaxWaitTime_s != null && p_discoveryMaxWaitTime_s.length() > 0){
      try{
        int maxWaitTime = Integer.parseInt(p_discoveryMaxWaitTime_s);
        if(maxWaitTime > 0){
          discoveryMaxWaitTime = maxWaitTime * 60 * 1000;
          Log.logger.debug("discoveryMaxWaitTime : {} " , discoveryMaxWaitTime);
        }else {
          Log.logger.debug("discoveryMaxWaitTime is not valid :{} " , maxWaitTime);
        }
      }catch( Exception e){
        discoveryMaxWaitTime = 15 * 60 *1000;
        Log.logger.debug("discoveryMaxWaitTime is not valid : {} , Assigning default value of {} " , p_discoveryMaxWaitTime_s, discoveryMaxWaitTime);
      }
    }
  }

  public static long getDiscoveryMaxWaitTime(){
    return discoveryMaxWaitTime;
  }


/**
 * Settings loaded by loadOffloadConfigs for UUID generation, transaction service naming and
 * outbound HTTP error marking. Their defaults come from the static initializer or from the
 * declarations at the end of the class.
 */
private static boolean uuidOnSameThread;
private static int uuidCapacity;
private static final int defaultUuidCapacity = 100000;
private static final int minUuidCapacity = 10000;
private static boolean enableServiceNameForTransaction;
private static final String markOutboundErrorsKey = "MARK_OUTBOUND_HTTP_CALLS_AS_ERROR_FOR_4XX_ABOVE";
private static final String ignoredStatusCodesKey = "IGNORE_OUTBOUND_HTTP_CALLS_AS_ERROR_FOR_RESPONSE_CODE";
private static final String ignoredExternalUrlsKey = "IGNORE_OUTBOUND_HTTP_CALLS_AS_ERROR_FOR_EXTERNAL_URL";


public static boolean isUuidOnSameThread(){
  return uuidOnSameThread;
}
public static int getUuidCapacity(){
  return uuidCapacity;
}
/**
 * Enforces a floor of 10000: "5000" gives 10000, "250000" gives 250000, and non-numeric input
 * falls back to 100000. Null or empty input keeps the current capacity.
 */
private static void loadUuidCapacity(String p_uuidCapacity)
{
  if(p_uuidCapacity != null && p_uuidCapacity.length() > 0)
  {
    try
    {
      int val = Integer.parseInt(p_uuidCapacity);
      if(val >  minUuidCapacity)
        uuidCapacity = val;
      else
        uuidCapacity = minUuidCapacity;
    }
    catch(Exception e)
    {
      uuidCapacity = defaultUuidCapacity;
    }
  }
  Log.logger.debug("UUID Capacity assigned as {} ", uuidCapacity);
}
/**
 * Resets to false on every call. Only "true" in any case turns it on, so "yes" leaves it off.
 */
private static void loadUuidOnSameThread(String p_uuidOnSameThread)
{
  uuidOnSameThread = false;
  if(p_uuidOnSameThread != null && p_uuidOnSameThread.length() > 0)
  {
    if(p_uuidOnSameThread.equalsIgnoreCase("true"))
      uuidOnSameThread = true;
  }
  Log.logger.debug("Random UUID generation done on the same thread ? {}", uuidOnSameThread);
}


/**
 * Defaults to true and stays true when the property is missing. A present value other than true or
 * yes, including an empty string, turns it off.
 */
private static void loadEnableServiceName(String enableServiceName)
{
  try{
	  enableServiceNameForTransaction = true;
	  if(enableServiceName!= null){
		  if(enableServiceName.equalsIgnoreCase("true") || enableServiceName.equalsIgnoreCase("yes"))
			enableServiceNameForTransaction = true;
		  else
			enableServiceNameForTransaction = false;	  
	  }   
  }catch(InitFailure initFailure){}
}
public static boolean isEnableServiceName(){   
  return enableServiceNameForTransaction;
}

  /**
   * True until OffloadState records the discovery details as finalized; resetAckFlags makes it
   * true again.
   */
  static boolean isDiscoveryNotFinalized() {
    return !OffloadState.getInstance().isDiscoveryDetailsFinalized();
  }


/**
 * Clears both flags, so isDiscoveryNotFinalized reports true again; handleDiscoveryMessage calls
 * this whenever a new GUID arrives.
 */
static void resetAckFlags(){
    	try{
            OffloadState offloadState = OffloadState.getInstance();
            // Reset ACK flags
            offloadState.setDiscoveryDetailsFinalized(false);
            offloadState.setAckReceivedForDiscovery(false);

            Log.logger.debug("Discovery Data Fail-Safe [Data resend]:- Resetting ACK flags, isDiscoveryDetailsFinalized: {}, isAckReceivedForDiscovery: {}" ,
                offloadState.isDiscoveryDetailsFinalized() ,
                offloadState.isAckReceivedForDiscovery());
        }catch(InitFailure ex){}
    }
/**
 * Labels for where the collector port and IP came from, used only in the log lines that report the
 * chosen values.
 */
private static String _collectorPortSource="default";
private static String _collectorIpSource="default";

//adds a single property

    static void putConfigValue(String key, String value) {
    	// Wraps one key and value in a map and saves them through updateConfigProps, which makes
    	// the same in-memory or on-disk choice.
    	try{
	        HashMap values = new HashMap();
	        values.put(key, value);
	        BtmSettings.updateConfigProps(values);
    	}catch(InitFailure inifFailure){}
    }
 
public static int getDataCollectingTimePercentage() {
	return dataCollectingTimePercentage;
}
private static void setDataCollectingTimePercentage(int percentage) {
	BtmSettings.dataCollectingTimePercentage = percentage;
}

private static String getCollectorPortSource() {
	return _collectorPortSource;
}
private static void setCollectorPortSource(String _collectorPortSource) {
	BtmSettings._collectorPortSource = _collectorPortSource;
}
private static String getCollectorIpSource() {
	return _collectorIpSource;
}
private static void setCollectorIpSource(String _collectorIpSource) {
	BtmSettings._collectorIpSource = _collectorIpSource;
}

  private static void loadMarkOutboundErrors(String p_value)   {
    try{
      // Only an explicit "false" disables marking.
      if(p_value != null)
      {
        if(p_value.equalsIgnoreCase("false"))
         markOutboundHttpErrors = false;
        else
         markOutboundHttpErrors = true;
      }
      else
        markOutboundHttpErrors = true;
    }catch(InitFailure inifFailure){}
  }
  public static boolean isMarkOutboundHttpErrors() {
    return markOutboundHttpErrors;
  }

  /**
   * Ignored codes are stored as map keys, so the int is boxed for the lookup. The global set stays
   * empty unless loadIgnoredStatusCodes fills it.
   */
  public static boolean isStatusCodeIgnored(int code){
	  boolean flag = false;
	  if(ignoredStatusCodes.containsKey(code))
	    flag = true;
	  return flag;
  }
  /**
   * Decides whether an outbound call with this URL and status is exempt from being marked as an
   * error. The query string is cut at the first '?', unless '?' is the first character. An exact
   * URL entry decides alone: its empty code set ignores every status, otherwise the status must be
   * listed, and no other rule is tried. Without an exact entry, any configured URL contained in
   * this one is tried the same way, and then the global status codes.
   */
  public static boolean isOutboundCallIgnored(String url,int status){
	  boolean flag = false;
	  int indx = url.indexOf("?");
	  if(indx>0)
		 url = url.substring(0, indx);
	  HashMap statusCodes = ignoredExternalUrls.get(url);
	  if(statusCodes != null)
	  {
		if(statusCodes.isEmpty() || statusCodes.containsKey(status))
			flag = true;
	  }   
	else{
	  //match configured URLs that are contained in the given URL
		if(flag == false && ignoredExternalUrls.size()>0){
			try {
			     // Map iteration order decides which containing entry is checked first, but any
			     // match ends the loop with true, so the order never changes the result.
			     for(String externalURL : ignoredExternalUrls.keySet()) {
			        if(url.indexOf(externalURL) > -1) {
			    	    HashMap externalStatusCodes = ignoredExternalUrls.get(externalURL);
						if(externalStatusCodes!=null && ((externalStatusCodes.isEmpty() || externalStatusCodes.containsKey(status))) ) {
				            flag = true;
				            break;
						}
			         }
			     }
					}catch (Exception e) {
						Log.logger.warn("Exception while checking with Ignored URL's for {}", url, e);
					}
			}
		if(flag == false) flag = isStatusCodeIgnored(status);
	}
	return flag;
  }
  
  /**
   * "none" clears the global set. Otherwise the parsed set replaces it, and input that yields no
   * valid codes leaves it empty. Null or empty input clears it as well.
   */
  private static void loadIgnoredStatusCodes(String p_value)   {
    try{
      if(p_value != null && p_value.length() > 0)
      {
        if(p_value.equalsIgnoreCase("none"))
        {
          ignoredStatusCodes.clear();
          Log.logger.info("Configuration of Ignored OutBound HTTP Calls from marking as Error by Status Code {}" , ignoredStatusCodes);
          return;
        }
        HashMap intCodes = parseStatusCodeRanges(p_value);
        if(intCodes != null && (!intCodes.isEmpty()))
        {
        	ignoredStatusCodes.clear();
        	ignoredStatusCodes = intCodes;
        }
        else ignoredStatusCodes.clear();
      }else ignoredStatusCodes.clear();
      Log.logger.info("Configuration of Ignored OutBound HTTP Calls from marking as Error by Status Code {}" , ignoredStatusCodes);
    }catch(InitFailure inifFailure){}
  }
  /**
   * Parses entries joined by ~|~, each a URL optionally followed by '#' and status codes, split at
   * the last '#'. "A#404,500-502~|~B" gives A with 404, 500, 501 and 502, and B with an empty set
   * that ignores every status. An entry such as "A#" is dropped, because its empty code text
   * parses to null. The new map is built locally before it replaces the old one, and null or empty
   * input leaves no entries.
   */
  private static void loadIgnoredExternalUrls(String p_value)    {
	  HashMap props = new HashMap();
      if(p_value != null && p_value.length() > 0)
      {
        if(p_value.equalsIgnoreCase("none"))
        {
        	ignoredExternalUrls.clear();
        	Log.logger.info("Configuration of Ignored OutBound HTTP Calls from marking as Error for {} " , ignoredExternalUrls);
            return;
        }
		// The entries are split on the whole "~|~", so a URL may hold '~' or '|'.
		for(String externalUrlStr : p_value.split("~\\|~"))
		{
            if(externalUrlStr != null && externalUrlStr.trim().length() > 0)
            {
                externalUrlStr = externalUrlStr.trim();
                int index = externalUrlStr.lastIndexOf("#");
                HashMap codes = new HashMap();
                // An index above 0 means a '#' after the first character. A leading '#' keeps the
                // whole entry as the URL, with no codes.
                if(index > 0)
                {
                    String statusCodeInfo = externalUrlStr.substring(index + 1);
                    externalUrlStr = externalUrlStr.substring(0, index);
                    codes = parseStatusCodeRanges(statusCodeInfo);
                    if(codes != null)
                    	props.put(externalUrlStr, codes);
                }else
                	props.put(externalUrlStr, codes);                        
            }
		}
      }
    ignoredExternalUrls.clear();
    ignoredExternalUrls = props;
    Log.logger.info("Configuration of Ignored OutBound HTTP Calls from marking as Error for {} " , ignoredExternalUrls);
  }
  /**
   * Parses comma-separated codes and inclusive ranges into a map used as a set, with each code
   * mapped to itself; "404, 500-502" gives 404, 500, 501 and 502. Reversed or non-numeric ranges
   * and non-numeric codes are logged and skipped. Null or empty input returns null rather than an
   * empty map, and callers treat that as no codes.
   */
  private static HashMap<Integer, Integer> parseStatusCodeRanges(String p_value)
  {
      HashMap<Integer, Integer> statusCodes = null;
    if(p_value != null && p_value.length() > 0) {
		StringTokenizer codes = new StringTokenizer(p_value , ",");
		statusCodes = new HashMap<Integer, Integer>();
		while(codes.hasMoreTokens())
		{
            String statusCode = codes.nextToken();
            if(statusCode != null)
            {
                statusCode = statusCode.trim();
                int index = statusCode.indexOf("-");
                // A '-' at position 0 is not taken as a range separator, so "-1" is parsed as a
                // single negative code.
                if(index > 0)
                {
                	String startRange = statusCode.substring(0, index).trim();
                	String endRange = statusCode.substring(index + 1).trim();
                    int start = 0;
                    int end = 0;
                    boolean flag = false;
                    try {
                    	start = Integer.parseInt(startRange);
                    	end = Integer.parseInt(endRange);
                    } catch(Exception ex) {
                    	flag = true;
                    }
                    
                    if(flag || (start > end))
                    {
                        Log.logger.warn("Ignoring invalid OutBound HTTP calls Status Code Range {}" , statusCode);
                        continue;
                    }
                    for(int i = start;i<=end;i++)
                    	statusCodes.put(i, i);
                }
                else {
                	try
                    {
                		int scode = Integer.parseInt(statusCode);
                		statusCodes.put(scode, scode);
                    }
                    catch(Exception ex)
                    {
                        Log.logger.warn("Ignoring invalid OutBound HTTP calls Status Code {}" , statusCode);
                    }
                }
            }
		}
		Log.logger.debug("Ignored OutBound HTTP Calls for {} -> {} " , p_value , statusCodes);
    }
    return statusCodes;
  }
//Mark the outbound call as Error or Not
  private static boolean markOutboundHttpErrors = true;
  /**
   * Global set of ignored status codes, replaced wholesale by loadIgnoredStatusCodes and read by
   * isStatusCodeIgnored.
   */
  private static HashMap<Integer, Integer> ignoredStatusCodes = new HashMap<Integer, Integer>();
  /**
   * Maps each configured URL to its ignored status codes; an empty inner map means every status is
   * ignored for that URL.
   */
  private static HashMap<String, HashMap<Integer, Integer>> ignoredExternalUrls = new HashMap<String, HashMap<Integer, Integer>>();
}
