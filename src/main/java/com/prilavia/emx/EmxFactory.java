package com.prilavia.emx;

import com.prilavia.config.Config;
import com.prilavia.emx.nio.EmxNioAlarmEvent;
import com.prilavia.emx.nio.EmxNioDispatcher;
import com.prilavia.emx.nio.EmxNioUserEvent;
import com.prilavia.emx.nio.tcp.EmxNioTcpNwLnkClientEndpoint;
import com.prilavia.emx.nio.tcp.EmxNioTcpNwLnkServerEndpoint;
import com.prilavia.util.UtlAddressDescriptor;

import java.util.HashMap;

/**
 * A factory for EMX builtin objects providing access to an appropriate instance depending on the EMX implementation selected.
 * <p>
 * The EMX factory provides methods to produce implementations of the following EMX builtin objects:
 * </p>
 * <ul>
 * <li>IEmxDispatcher: Dispatchers used to drive event handlers through events.
 * <li>IEmxUserEvent: User events dispatched to an event handler.
 * <li>IEmxAlarmEvent: Alarm events dispatched to an event handler at a given interval.
 * <li>IEmxNwLnkEndpoint: A network link end-point, either a client or a server end-point.
 * </ul>
 * <p>
 * To obtain a reference to the EMX factory, use the EmxFactory.getInstance() method.
 * </p>
 * 
 * @see IEmxDispatcher
 * @see IEmxUserEvent 
 * @see IEmxAlarmEvent
 * @see IEmxNwLnkEndpoint
 * @see com.prilavia.config.Config
 */
public final class EmxFactory extends EmxObject {
	/**
	 * DEFAULT is only a request for the configured implementation; every create method maps it to
	 * defImpl before switching, and NIO is the only constant with a concrete case.
	 */
	public enum EmxImpl {
		/** Use default implementation selected during EMX initialization (via the nv.emx.impl configuration property). */
		DEFAULT,

		/** NIO-based implementation using the Java NIO library. */
		NIO;
	}
	
    /**
     * Created eagerly when the class loads, so nv.emx.impl is read once; later configuration
     * changes do not alter defImpl.
     */
    private static EmxFactory instance = new EmxFactory();
    private EmxImpl defImpl;

    private EmxFactory() {
    	// With no configured value the name "NIO" is used; upper-casing lets "nio" or "Nio" match
    	// the enum constant.
    	String defImplStr = Config.getValue("nv.emx.impl", EmxImpl.NIO.toString());
    	try {
    		defImpl = EmxImpl.valueOf(defImplStr.toUpperCase());
    		// A configured DEFAULT would point back at itself, so it becomes NIO. defImpl is
    		// therefore never DEFAULT, which lets the create methods resolve it in a single step.
    		if (defImpl==EmxImpl.DEFAULT) {
    			defImpl = EmxImpl.NIO;
    		}
    	}
    	catch (IllegalArgumentException iae) {
    		// An unrecognised name falls back to NIO rather than failing factory initialisation.
    		defImpl = EmxImpl.NIO;
    	}
        Config.setTraceLevel(tracer, "nv.emx.factory.trace");
    }

	public static EmxFactory getInstance() {
		return instance;
	}
	
	/**
	 * Null is rejected up front with a plain IllegalArgumentException, so it stays separate from a
	 * parse failure. Parse failures are rethrown as the checked EEmxNwLnkDescriptorFormatException
	 * carrying the offending string.
	 */
	private final UtlAddressDescriptor parseDescriptor(String descriptorStr, HashMap<String, Object> props) throws EEmxNwLnkDescriptorFormatException {
		if (descriptorStr==null) {
			throw new IllegalArgumentException();
		}
		try {
			return UtlAddressDescriptor.parse(descriptorStr, props);
		}
		catch(IllegalArgumentException iae) {
			throw new EEmxNwLnkDescriptorFormatException(descriptorStr);
		}		
	}
	
    /**
     * Obtain the default EMX implementation selected during EMX initialization (via the nv.emx.impl configuration property).
     */
    public final EmxImpl getDefaultEmxImpl() {
    	return defImpl;
    }

    /**
     * Create an event dispatcher.
     * <p>
     * A dispatcher is created based on the given implementation and given name. If the implementation is set to DEFAULT,
     * a dispatcher is created using the implementation selected during EMX initialization (via the nv.emx.impl configuration property). 
     * </p>
     * <p>
     * The dispatch parameters allow for customization of dispatch behaviour (see IEmxDispatcher.Params). If null is provided 
     * the default settings are used, otherwise a copy of the given parameters is used.
     * </p>
     * @param impl The dispatcher implementation type.
     * @param name The name of the dispatcher.
     * @param params The set of dispatching parameters.
     * @return the created dispatcher
     * @throws EEmxException if an error occurs.
     * 
     * @see IEmxDispatcher
     * @see IEmxDispatcher.Params
     */
    public final IEmxDispatcher createDispatcher(EmxImpl impl, String name, IEmxDispatcher.Params params) throws EEmxException {
		// A null impl is not resolved here, and switching on a null enum throws
		// NullPointerException.
		EmxImpl nImpl = impl;
		if (nImpl == EmxImpl.DEFAULT) {
			nImpl = defImpl;
		}

		switch (nImpl) {
		case NIO:
			// The caller's params are cloned, so later changes to them do not reach the
			// dispatcher. Null gives a fresh default set.
			return new EmxNioDispatcher(name, params==null ? IEmxDispatcher.Params.create() : params.clone());
		default:
			// Only an enum constant with no case here can reach this branch. DEFAULT cannot arrive
			// because defImpl is never DEFAULT.
			throw new IllegalArgumentException("Unknown EMX implementaiton [" + nImpl + "]");
		}
	}

    /**
     * Create a user event.
     * <p>
     * A user event is created using the given implementation and initially associated with the given target. If the implementation type is set to DEFAULT,
     * a user event is created using the implementation selected during EMX initialization (via the nv.emx.impl configuration property). 
     * </p>
     * <p>
     * The associated target specifies the application-defined object that handles dispatched user events (i.e. IEmxEventHandler).
     * </p>
     * @param impl The dispatcher implementation type.
     * @param target The object that handles dispatched instances of this event.
     * @return the created user event
     * 
     * @see IEmxDispatcher
     * @see IEmxUserEvent
     * @see IEmxEventHandler
     */
    public final IEmxUserEvent createUserEvent(EmxImpl impl, IEmxEventHandler target) {
		EmxImpl nImpl = impl;
		if (nImpl == EmxImpl.DEFAULT) {
			nImpl = defImpl;
		}

		switch (nImpl) {
		case NIO:
			return new EmxNioUserEvent(target);
		default:
			throw new IllegalArgumentException("Unknown EMX implementaiton [" + nImpl + "]");
		}
	}

    /**
     * Create an alarm event.
     * <p>
     * An alarm event is created using the given implementation and initially associated with the given target. If the implementation type is set to DEFAULT,
     * an alarm event is created using the implementation selected during EMX initialization (via the nv.emx.impl configuration property). 
     * </p>
     * <p>
     * The associated target specifies the application-defined object that handles dispatched alarm events (i.e. IEmxEventHandler).
     * </p>
     * @param impl The dispatcher implementation type.
     * @param target The object that handles dispatched instances of this event.
     * @param interval The dispatch interval.
     * @return the created alarm event
     * 
     * @see IEmxDispatcher
     * @see IEmxAlarmEvent
     * @see IEmxEventHandler
     */

    public final IEmxAlarmEvent createAlarmEvent(EmxImpl impl, IEmxEventHandler target, int interval) {
		EmxImpl nImpl = impl;
		if (nImpl == EmxImpl.DEFAULT) {
			nImpl = defImpl;
		}

		switch (nImpl) {
		case NIO:
			// The interval is handed to the alarm event unchanged.
			return new EmxNioAlarmEvent(target, interval);
		default:
			throw new IllegalArgumentException("Unknown EMX implementaiton [" + nImpl + "]");
		}
	}
    
    /**
     * Create a network link endpoint.
     * <p>
     * Only the "tcp" descriptor type is supported by the NIO implementation.
     * </p>
     * @param client A boolean indicating if the link is a client or a server end-point.
     * @param impl The dispatcher implementation type.
     * @param descriptor The endpoint descriptor.
     * @return the created link end-point.
     * @throws EEmxException
     * @throws EEmxNwLnkInvalidTypeException if the descriptor type is not supported
     * 
     * @see IEmxNwLnkServerEndpoint
     * @see IEmxNwLnkClientEndpoint
     */
    public final IEmxNwLnkEndpoint createNwLnkEndpoint(boolean client, EmxImpl impl, UtlAddressDescriptor descriptor) throws EEmxNwLnkInvalidTypeException, EEmxException {
		EmxImpl nImpl = impl;
		if (nImpl == EmxImpl.DEFAULT) {
			nImpl = defImpl;
		}

		switch (nImpl) {
		case NIO:
			// The type is compared case-insensitively, so "tcp" and "TCP" both match. An
			// unsupported type raises the checked EEmxNwLnkInvalidTypeException, while an unknown
			// implementation raises an unchecked exception.
			if (descriptor.type.compareToIgnoreCase("tcp")==0) {
				return client ?
					EmxNioTcpNwLnkClientEndpoint.create(descriptor) : EmxNioTcpNwLnkServerEndpoint.create(descriptor);
			}
			else {
				throw new EEmxNwLnkInvalidTypeException(descriptor.type);
			}
		default:
			throw new IllegalArgumentException("Unknown EMX implementaiton [" + nImpl + "]");
		}
	}

    /**
     * Create a Client or a Server network link endpoint using a corresponding string descriptor.
     *
     * @param client A boolean indicating if the link is a client or a server end-point.
     * @param impl The dispatcher implementation type.
     * @param descriptorStr The endpoint's string descriptor.
     * @param props The endpoint creation parameters.
     * @return the created link end-point.
     * @throws EEmxException
     * @throws EEmxNwLnkDescriptorFormatException if the descriptor cannot be parsed
     * @throws EEmxNwLnkInvalidTypeException if the descriptor type is not supported
     * 
     * @see IEmxNwLnkServerEndpoint
     * @see IEmxNwLnkClientEndpoint
     */

    public final IEmxNwLnkEndpoint createNwLnkEndpoint(boolean client, EmxImpl impl, String descriptorStr, HashMap<String, Object> props) throws EEmxNwLnkDescriptorFormatException, EEmxNwLnkInvalidTypeException, EEmxException{
    	// The descriptor is parsed before the implementation is resolved, so a malformed string is
    	// reported as a format error whatever impl is given.
    	return createNwLnkEndpoint(client, impl, parseDescriptor(descriptorStr, props));
	}


    /**
     * Create a Client network link endpoint using a corresponding string descriptor.
     *
     * @param implType The emx implementation type.
     * @param descriptorStr The endpoint's string descriptor.
     * @param props The client endpoint creation parameters.
     * @return the created link end-point.
     * @throws EEmxException
     * @throws EEmxNwLnkDescriptorFormatException
     * @throws EEmxNwLnkInvalidTypeException 
     * 
     * @see IEmxNwLnkClientEndpoint
     */
    
    public final IEmxNwLnkClientEndpoint createNwLnkClientEndpoint(EmxImpl implType, String descriptorStr, HashMap<String, Object> props) throws EEmxNwLnkDescriptorFormatException, EEmxNwLnkInvalidTypeException, EEmxException {
		// The cast depends on client=true selecting the client endpoint's create method in
		// createNwLnkEndpoint.
		return (IEmxNwLnkClientEndpoint)createNwLnkEndpoint(true, implType, descriptorStr, props);
    }
    
    /**
     * Create a Client network link endpoint using a corresponding parsed descriptor.
     *
     * @param implType The emx implementation type.
     * @param descriptor The endpoint's parsed descriptor.
     * @return the created link end-point.
     * @throws EEmxException
     * @throws EEmxNwLnkDescriptorFormatException
     * @throws EEmxNwLnkInvalidTypeException 
     * 
     * @see IEmxNwLnkClientEndpoint
     */
    
    
    public final IEmxNwLnkClientEndpoint createNwLnkClientEndpoint(EmxImpl implType, UtlAddressDescriptor descriptor) throws EEmxNwLnkDescriptorFormatException, EEmxNwLnkInvalidTypeException, EEmxException {
		// Same path as the string form minus parsing; the cast again depends on client=true.
		return (IEmxNwLnkClientEndpoint)createNwLnkEndpoint(true, implType, descriptor);
    }
    
    /**
     * Create a Server network link endpoint using a corresponding string descriptor.
     *
     * @param implType The emx implementation type.
     * @param descriptorStr The endpoint's string descriptor.
     * @param props The server endpoint creation parameters.
     * @return the created link end-point.
     * @throws EEmxException
     * @throws EEmxNwLnkDescriptorFormatException
     * @throws EEmxNwLnkInvalidTypeException 
     * 
     * @see IEmxNwLnkServerEndpoint
     */
    
    public final IEmxNwLnkServerEndpoint createNwLnkServerEndpoint(EmxImpl implType, String descriptorStr, HashMap<String, Object> props) throws EEmxNwLnkDescriptorFormatException, EEmxNwLnkInvalidTypeException, EEmxException {
		// The cast depends on client=false selecting the server endpoint's create method.
		return (IEmxNwLnkServerEndpoint)createNwLnkEndpoint(false, implType, descriptorStr, props);
    }
    
    
    /**
     * Create a Server network link endpoint using a corresponding parsed descriptor.
     *
     * @param implType The emx implementation type.
     * @param descriptor The endpoint's parsed descriptor.
     * @return the created link end-point.
     * @throws EEmxException
     * @throws EEmxNwLnkDescriptorFormatException
     * @throws EEmxNwLnkInvalidTypeException 
     * 
     * @see IEmxNwLnkServerEndpoint
     */
    public final IEmxNwLnkServerEndpoint createNwLnkServerEndpoint(EmxImpl implType, UtlAddressDescriptor descriptor) throws EEmxNwLnkDescriptorFormatException, EEmxNwLnkInvalidTypeException, EEmxException {
		return (IEmxNwLnkServerEndpoint)createNwLnkEndpoint(false, implType, descriptor);
    }
}
