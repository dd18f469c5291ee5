package com.torvevia.webutil.clientaction;

import com.torvevia.sdk.plugin.desktop.clientaction.IClientAction;
import com.torvevia.sdk.plugin.desktop.clientactionset.IClientActionSet;
import com.torvevia.sdk.plugin.desktop.deltastore.IDeltaStore;
import com.crystaldecisions.celib.properties.Property;
import com.crystaldecisions.celib.properties.PropertyArrayHelper;
import com.crystaldecisions.sdk.exception.SDKException;
import com.crystaldecisions.sdk.occa.infostore.IInfoObject;
import com.crystaldecisions.sdk.occa.infostore.IInfoObjects;
import com.crystaldecisions.sdk.occa.infostore.IInfoStore;
import com.crystaldecisions.sdk.properties.IProperties;
import com.crystaldecisions.sdk.properties.IProperty;
import com.crystaldecisions.sdk.properties.internal.PropertyIDs;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * An ActionSequence represents an ordered series of actions to be processed within a specific context.  A single
 * {@link IClientAction} or the member actions of a {@link IClientActionSet} can be used to create an ActionSequence.
 * Creating an ActionSequence object populates it with all the actions required for processing, including itself, any
 * predecessor actions it requires and any successor actions. Conversely, actions that are not required to process it
 * are not included.   ActionSequence provides run-time information about the actions in its sequence, determines the
 * next action to be processed and determines the sequence of actions on a page-by-page basis or for an entire action set.
 * The ActionSequence can be serialized for storage as part of an IDeltaStore object.
 */
public class ActionSequence implements Serializable {

	/** The collection of actions in the sequence. */
	private Map m_actionMap = null;
	/** The id of action currently being processed. */
	private int m_currentActionId = 0;
	/** The context being shared by all actions in the sequence. */
	private String m_context = "standalone";
	/** Object ids for the actions to be processed. */
	private int[] m_idSequence = null;
	/** The action set data, if the action identified is associated with an action set. Null otherwise. */
	private ActionSequenceActionSet m_actionSetData = null;

	/**
	 * @param actionIds
	 * @param appKind
	 * @param infoStore
	 * @param objIds Optional. The ids of desktop objects (files, folders)
	 * @param locale
	 * @return
	 * @throws SDKException
	 */
	public static ActionSequence[] getActionSequencesForActions( int[] actionIds, String appKind, IInfoStore infoStore, int[] objIds, Locale locale ) throws SDKException {

		// Query for all actions and action set ids
		IInfoObjects objs = queryActionObjects( infoStore, TraversalLogic.getInstance(), actionIds );

		List allActions = new ArrayList();
		// actionSets contains ClientActionSet objects that have children actions. It is a subset of all actions. We will need to
		// correlate this data with childActionsOfActionSets later. Used in queryAvailableActions to get childActions
		List actionSetsWithChildActions = new ArrayList();
		// childActionsOfActionSets. It is a list of the same size as actionSets. Used in queryAvailableActions
		List childActionsOfActionSets = new ArrayList();

		// Populate all inputs to queryAvailableActions
		for ( int i=0; i<objs.size(); i++ )
		{
			IInfoObject obj = (IInfoObject) objs.get( i );
			if ( obj.getKind().equals( "ClientActionSet" ) )
			{
				// Only sets that have members go into the batched query. Both lists grow together
				// so that their indexes stay matched.
				if ( ((IClientActionSet) obj).getActions().size() > 0 )
				{
					actionSetsWithChildActions.add( obj );
					childActionsOfActionSets.add( ((IClientActionSet) obj).getActions() );
				}
				allActions.add( obj );
			}
			else
			{
				allActions.add( obj );
			}
		}

		// Query for availableActionList 
		ArrayList[] availableActions = queryAvailableActions( infoStore, TraversalLogic.getInstance(), objIds, appKind, childActionsOfActionSets );

		// Loop on input actions/clientactionsetids, call private constructor
		ActionSequence[] actionSeqs = new ActionSequence[ actionIds.length];
		// Slots of actionSeqs past allActions.size() stay null when fewer objects are found than
		// ids were given. Each context is derived the same way the private constructor derives it,
		// so that constructor's context check always passes.
		for ( int i=0; i < allActions.size(); i++ )
		{
			IInfoObject obj = (IInfoObject) allActions.get( i );
			String context = "";
			if ( obj.getKind().equals( "ClientActionSet" ) )
			{
				String pageType = ((IClientActionSet) obj).getPageType();
				context = "S".equals( pageType ) ? "singlepage" : "multipage";
			}
			else
			{
				context = "standalone";
			}

			actionSeqs[ i ] = new ActionSequence( obj.getID(),
				context,
				appKind,
				infoStore,
				objIds,
				locale,
				obj, actionSetsWithChildActions.contains( obj ) ? availableActions[ actionSetsWithChildActions.indexOf( obj ) ] : null );
		}

		return actionSeqs;
	}

	/**
	 * This is a private constructor used by the static method  getActionSequencesForActions
	 * @param actionId
	 * @param context
	 * @param appKind
	 * @param infoStore
	 * @param objIds Optional. The ids of desktop objects (files, folders)
	 * @param locale
	 * @param obj optional. If provided, then we have already loaded the IInfoObject
	 * @param availableActions Optional. If provided, then we have already executed queryAvailableActions
	 * @throws SDKException
	 */
	private ActionSequence( int actionId, String context, String appKind, IInfoStore infoStore, int[] objIds, Locale locale, IInfoObject obj, ArrayList availableActions ) throws SDKException
	{
		// Keyed by action id; holds the set's member actions plus every chain predecessor and
		// successor found for them, not only the chain heads listed in m_idSequence.
		m_actionMap = new HashMap();

		// A null or empty context falls back to standalone. Only the action-set branch compares
		// the requested context with the one it derives; the standalone branch forces standalone.
		if ( context == null || context.length() == 0 )
			context = ActionHelper.CONTEXT_TYPES.standalone.toString();

		// Populate traverser
		TraversalLogic traversal = TraversalLogic.getInstance();

		if ( obj == null )
			obj = queryActionObject( infoStore, traversal, actionId );

		IActionSequenceElement actionElement = null;
		IActionData actionData = null;
		if ( obj.getKind().equals( "ClientActionSet" ) )
		{
			IClientActionSet clientActionSet = (IClientActionSet) obj;
			m_actionSetData = new ActionSequenceActionSet( clientActionSet, locale );
			String pageType = clientActionSet.getPageType();
			// The context must be set before any call to lookUpChainedActions, because every
			// chained action is checked against this.getContext(), not against the requested
			// context.
			this.setContext( "S".equals( pageType ) ? "singlepage" : "multipage" );

			// Query availableActionObjects
			if ( availableActions == null )
				availableActions = queryAvailableActions( infoStore, traversal, collectionToIntArray( clientActionSet.getActions() ), objIds, appKind, true );

			ArrayList chainedActions = null;
			Map firstInChainMap = new HashMap();
			int firstInChainId = 0;
			for (int i=0; i<availableActions.size(); i++)
			{
				actionData = (IActionData) availableActions.get(i);
				actionElement = new ActionSequenceElement(actionData, locale);
				m_actionMap.put( Integer.valueOf( actionData.getID() ), actionElement );
				// Find chainedActions
				chainedActions = lookUpChainedActions( infoStore, traversal, actionElement, locale );
				firstInChainId = ((IActionSequenceElement) chainedActions.get(0)).getId();
				firstInChainMap.put(Integer.valueOf(actionElement.getId()), Integer.valueOf(firstInChainId));

				// The set ends at the first member whose chain ends in a terminal action. Later
				// members are removed so that m_idSequence only covers members that have an entry
				// in firstInChainMap; otherwise the lookup below would unbox null.
				if ( ((IActionSequenceElement) chainedActions.get( chainedActions.size()-1)).isTerminal() )
				{
					for ( int j= availableActions.size()-1; j>i; j--)
						availableActions.remove( j );
					break;

				}
			}

			// For action set, idSequence of first in chain objects
			m_idSequence = new int[ availableActions.size() ];
			for ( int i=0; i<availableActions.size(); i++)
			{
				// Each slot holds the head of a member's chain (its earliest predecessor), not the
				// member id itself. Example: member 7 with predecessor 5 puts 5 here.
				m_idSequence[i] = ((Integer) firstInChainMap.get(Integer.valueOf(((IActionData) availableActions.get(i)).getID()))).intValue();
			}

			// Correlate next and previous actions
			for ( int i=0; i<m_idSequence.length; i++)
			{
				int currentActionId = m_idSequence[i];
				// Every element of chain i gets the same set neighbours, the heads of chains i-1
				// and i+1, so moving through the set from any step of a chain jumps to a whole
				// neighbouring chain. Zero ends the walk.
				while (currentActionId != 0)
				{
					actionElement = (IActionSequenceElement) m_actionMap.get( Integer.valueOf(currentActionId));

					if ( i != 0)
					{
						actionElement.setPreviousActionInSetId(m_idSequence[ i-1]);
					}

					if ( i != m_idSequence.length -1)
					{
						actionElement.setNextActionInSetId( m_idSequence[i+1] );
					}

					// as in lookUpChainedActions, a terminal action ends the chain
					currentActionId = actionElement.isTerminal() ? 0 : actionElement.getNextActionInChainId();
				}
			}

			// The check runs after the whole set is built, so a mismatch is only reported once all
			// queries have run. The current action is the head of the first member's chain.
			if ( ! this.getContext().equals( context ) )
				throw new SDKException.InvalidArg( context );
			if ( m_idSequence.length > 0 )
				this.setCurrentActionId( m_idSequence[ 0 ] );
		}
		else // Standalone action
		{
			IClientAction clientAction = (IClientAction) obj;

			this.setContext( "standalone" );

			actionElement = new ActionSequenceElement( clientAction, locale );

			m_actionMap.put( Integer.valueOf( clientAction.getID() ), actionElement );
			ArrayList chainedActions = lookUpChainedActions( infoStore, traversal, actionElement, locale );
			m_idSequence = new int[] { ((IActionSequenceElement) chainedActions.get( 0 )).getId() };

			// The current action is the head of the chain, so any predecessors run before the
			// requested action.
			this.setCurrentActionId( m_idSequence[ 0 ] );
		}
	}
	
	/**
	 * Public constructor. Creates a new ActionSequence and populates it with all required actions, determines the context
	 * and sets the current action id. If a clientActionSetId is provided, then the current action will be the first
	 * member action. Not limited to only looking at actions available for application 
	 * of clientActionSet, but will look also at actions available for applications 
	 * chained in the processing chain. 
	 * 
	 * @param a_actionId the id of the action or clientActionSet to be processed.
	 * @param a_context the context to be used when processing the identified action.
	 * @param a_infoStore the InfoStore object for querying purposes.
	 * @param a_objIds optional. The ids of one or more BI Platform objects to be processed. If not provided security
	 * 		will not be considered.
	 * @param a_locale the locale to determine the language of SimpleChainAction objects to be created.
	 * @throws SDKException
	 * @throws {@link InvalidArg} thrown if: the context is not valid for the action, any of the actions in
	 * 	a processing chain do not support the context or a terminal action is encountered in a processing chain
	 *  before the end of the processing chain.
	 */
	public ActionSequence( int a_actionId, String a_context, IInfoStore a_infoStore, int[] a_objIds, Locale a_locale ) throws SDKException
	{
		this( a_actionId, a_context, null, a_infoStore, a_objIds, a_locale );
	}

	/**
	 * Public constructor. Creates a new ActionSequence and populates it with all required actions, determines the context
	 * and sets the current action id. If a clientActionSetId is provided, then the current action will be the first
	 * member action.
	 * 
	 * @param a_actionId the id of the action or clientActionSet to be processed.
	 * @param a_context the context to be used when processing the identified action.
	 * @param a_appKind specify the list of applications for which this action seqeunce will be used. this is typically needed for actions related to an actionSet.
	 * @param a_infoStore the InfoStore object for querying purposes.
	 * @param a_objIds optional. The ids of one or more BI Platform objects to be processed. If not provided security
	 * 		will not be considered.
	 * @param a_locale the locale to determine the language of SimpleChainAction objects to be created.
	 * @throws SDKException
	 * @throws {@link InvalidArg} thrown if: the context is not valid for the action, any of the actions in
	 * 	a processing chain do not support the context or a terminal action is encountered in a processing chain
	 *  before the end of the processing chain.
	 */
	public ActionSequence( int a_actionId, String a_context, String a_appKind, IInfoStore a_infoStore, int[] a_objIds, Locale a_locale ) throws SDKException
	{
		this(a_actionId, a_context, a_appKind, a_infoStore, a_objIds, a_locale, null, null);
	}

	/**
	 * Public constructor. Creates a new ActionSequence populated from the provided IDeltaStore.
	 * 
	 * @param a_deltaStore IDeltaStore representing a completed action.
	 * @param a_actionId the current action id to be processed.
	 * @throws SDKException
	 * @throws {@link InvalidArg} thrown if the IDeltaStore does not specify the same context as that provided.
	 */
	public ActionSequence( IDeltaStore a_deltaStore, int a_actionId, String a_context ) throws SDKException
	{
		m_actionMap = new HashMap();

		if ( a_context == null || a_context.length() == 0 )
			a_context = ActionHelper.CONTEXT_TYPES.standalone.toString();

		// Missing sequence parameters are reported as an invalid delta store id.
		IProperty prop = ( a_deltaStore.properties() ).getProperty( PropertyIDs.SI_ACTION_SEQUENCE_PARAMETERS );
		if ( null == prop )
			throw new SDKException.InvalidObjectID( a_deltaStore.getID() );
		IProperties actionSeqProps = (IProperties) prop.getValue();

		this.setContext( actionSeqProps.getString( PropertyIDs.SI_CONTEXT ) );

		// Action-set data is only read for non-standalone contexts, and only if it was stored.
		if ( !"standalone".equals( this.getContext() ) )
		{
			IProperty actionSetProp = actionSeqProps.getProperty( PropertyIDs.SI_ACTION_SET_PROPERTIES );
			if ( null != actionSetProp )
			{
				IProperties actionSetProps = (IProperties) actionSetProp.getValue();
				m_actionSetData = new ActionSequenceActionSet( actionSetProps );
			}
		}

		String idString = actionSeqProps.getString( PropertyIDs.SI_ACTION_ID_SEQUENCE );
		m_idSequence = ActionHelper.parseObjIds( idString );

		Property src = (Property) actionSeqProps.getProperty( PropertyIDs.SI_CHILD_ACTION_PROPERTIES );
		PropertyArrayHelper srcBagHelper = new PropertyArrayHelper( src.getPropertyBag(), PropertyIDs.SI_TOTAL );

		Iterator itr = srcBagHelper.iterator();
		IProperties actionEntryProps = null;
		IActionSequenceElement actionEntry = null;
		// Every stored element is restored, including chain predecessors and successors. This
		// mirrors the loop in store(), so the property keys must stay the same on both sides.
		while ( itr.hasNext() )
		{
			actionEntryProps = (IProperties) itr.next();
			actionEntry = new ActionSequenceElement( actionEntryProps );
			m_actionMap.put( Integer.valueOf( actionEntry.getId() ), actionEntry );
		}

		// The context comes from the delta store; the requested context only has to match it. A
		// missing or empty one means standalone.
		if (!this.getContext().equals(a_context))
			throw new SDKException.InvalidArg( a_context );

		// The action set's own id means its first member, as for a new sequence.
		if ( null != m_actionSetData && a_actionId == m_actionSetData.getId() && m_idSequence.length > 0 )
			a_actionId = m_idSequence[ 0 ];
		this.setCurrentActionId( a_actionId );
	}
	/**
	 * Return the current action id being processed. If multiple actions are being processed in a sequence (as an action set)
	 * then the current action is the action to be processed next.
	 * 
	 * @return
	 */
	public int getCurrentActionId()
	{
		return m_currentActionId;
	}

	/**
	 * Sets the current action id.
	 * 
	 * @param a_actionId
	 * @throws InvalidArg thrown if an action for the identified action is not found in this sequence.
	 */
	protected void setCurrentActionId( int a_actionId ) throws SDKException
	{
		// Passing the action set's own id is accepted and changes nothing. Any other id must be an
		// element of this sequence.
		if ( null != m_actionSetData && a_actionId == m_actionSetData.getId() )
			return;
		if ( null == m_actionMap.get( Integer.valueOf( a_actionId ) ) )
			throw new SDKException.InvalidArg( a_actionId );
		m_currentActionId = a_actionId;
	}

	/**
	 * Returns the action context. 
	 * 
	 * @return
	 */
	public String getContext()
	{
		return m_context;
	}

	protected void setContext( String a_context )
	{
		m_context = a_context;
	}

	/**
	 * Returns true if the processing of this sequence does not require multiple actions.
	 * 
	 * @return
	 */
	public boolean isASingleAction()
	{
		// Both singlepage and multipage contexts count as multiple actions.
		if ( "standalone".equals( this.getContext() ) )
			return true;
		return false;
	}

	/**
	 * Returns null if there is no action set declared for this sequence. Returns the action set
	 * declared for the entire sequence of actions otherwise.
	 * 
	 * @return
	 */
	public ActionSequenceActionSet actionSet()
	{
		return m_actionSetData;
	}

	/**
	 * Returns the current action to be processed.
	 * 
	 * @return
	 */
	public IActionSequenceElement currentAction()
	{
		return getActionById( this.getCurrentActionId() );
	}

	/**
	 * Returns the next action within the set when the context is multipage; null otherwise.
	 * 
	 * @return
	 */
	public IActionSequenceElement nextAction()
	{
		// A singlepage sequence returns null here even when set neighbours exist; use
		// nextActionInSet for those.
		if ( "multipage".equals( this.getContext() ) )
			return nextActionInSet();
		return null;
	}

	/**
	 * Returns the next action within the same action set. <p>
	 * Null if there should not be a next action in the action set.
	 * 
	 * @return
	 */
	public IActionSequenceElement nextActionInSet()
	{
		if ( null == this.currentAction() )
			return null;
		int nextActionInSetId = this.currentAction().getNextActionInSetId();
		if ( nextActionInSetId == 0 )
			return null;
		return getActionById( nextActionInSetId );
	}

	/**
	 * Returns the previous action within the same action set.
	 * 
	 * @return
	 */
	public IActionSequenceElement previousActionInSet()
	{
		if ( null == this.currentAction() )
			return null;
		int previousActionInSetId = this.currentAction().getPreviousActionInSetId();
		if ( previousActionInSetId == 0 )
			return null;
		return getActionById( previousActionInSetId );
	}

	/**
	 * Returns the first action of each processing chain in this sequence.
	 * 
	 * @return
	 */
	public IActionSequenceElement[] actionsInSet()
	{
		IActionSequenceElement[] actionsInSet = new IActionSequenceElement[m_idSequence.length];
		for ( int i=0; i<m_idSequence.length; i++)
		{
			actionsInSet[i] = (IActionSequenceElement) m_actionMap.get(Integer.valueOf(m_idSequence[i]));
		}
		return actionsInSet;
	}

	/**
	 * Stores this ActionSequence in the provided IDeltaStore.
	 * 
	 * @param a_deltaStore the object to store the sequence in.
	 * @param a_infoStore
	 * @throws SDKException
	 */
	public void store( IDeltaStore a_deltaStore, IInfoStore a_infoStore ) throws SDKException
	{
		IProperty prop = ( a_deltaStore.properties() ).getProperty( PropertyIDs.SI_ACTION_SEQUENCE_PARAMETERS );
		if ( null == prop ) 
		{
			IProperties props = a_infoStore.newPropertyCollection();
			// The parameters collection is created the first time the sequence is stored into this
			// delta store.
			prop = a_deltaStore.properties().add( PropertyIDs.SI_ACTION_SEQUENCE_PARAMETERS, props, 0x08000000 );
		}

		IProperties actionSeqProps = (IProperties) prop.getValue();

		actionSeqProps.setProperty( PropertyIDs.SI_CONTEXT, this.getContext() );

		String idString = ActionHelper.buildIdString( m_idSequence );
		actionSeqProps.setProperty( PropertyIDs.SI_ACTION_ID_SEQUENCE, idString );

		if ( null != m_actionSetData )
		{
			Property src = (Property) actionSeqProps.add( PropertyIDs.SI_ACTION_SET_PROPERTIES, a_infoStore.newPropertyCollection(), 0x08000000 );
			src.setValue( m_actionSetData.getProperties() );
		}

		Iterator actionEntries = m_actionMap.values().iterator();
		IActionSequenceElement actionEntry = null;
		// All elements in the map are written, not only the chain heads. HashMap iteration order
		// is unspecified, which is acceptable because the reading constructor keys them by id
		// again.
		Property src = (Property) actionSeqProps.add( PropertyIDs.SI_CHILD_ACTION_PROPERTIES, a_infoStore.newPropertyCollection(), 0x08000000 );
		PropertyArrayHelper srcBagHelper = new PropertyArrayHelper(src.getPropertyBag(), PropertyIDs.SI_TOTAL);
		while ( actionEntries.hasNext() )
		{
			actionEntry = (IActionSequenceElement) actionEntries.next();
			srcBagHelper.add( actionEntry.getProperties() );
		}
	}

	private IActionSequenceElement getActionById( int a_actionId )
	{
		// 0 is the "no action" value used by all chain and set links.
		if ( a_actionId == 0 )
			return null;
		return (IActionSequenceElement) m_actionMap.get( Integer.valueOf( a_actionId ) );
	}

	/**
	 * Returns a list of ActionSequenceElement objects representing a processing chain of actions (if it exists).
	 * An action may require predecessor actions before it can be processed. Similarly, an action may provide
	 * successor actions that will further process it. Successors are followed until a terminal action is reached.
	 * 
	 * @param a_infoStore
	 * @param traversal
	 * @param action
	 * @param a_locale
	 * @return
	 * @throws SDKException
	 * @throws {@link InvalidArg} thrown if this action does not support the context, if any chained actions
	 * do not support the context, or if a predecessor action has the terminal flag set to true.
	 */
	private ArrayList lookUpChainedActions( IInfoStore a_infoStore, TraversalLogic traversal, IActionSequenceElement action, Locale a_locale ) throws SDKException
	{
		// Built oldest first: index 0 is the chain head and the last element is either a terminal
		// action or the end of the chain. The passed action is not added to m_actionMap here; each
		// predecessor and successor is.
		ArrayList chainedActions = new ArrayList();
		if ( !action.isContextSupported( this.getContext() ) )
			throw new SDKException.InvalidArg( this.getContext() );

		IActionSequenceElement previousChainedAction = null;
		IClientAction previousChainedClientAction = null;
		int previousActionInChainId = action.getPreviousActionInChainId();
		while ( previousActionInChainId != 0 )
		{
			previousChainedClientAction = (IClientAction) queryActionObject( a_infoStore, traversal, previousActionInChainId );
			previousChainedAction = new ActionSequenceElement( previousChainedClientAction, a_locale );

			// A terminal predecessor would stop the chain before the requested action could run,
			// so it is rejected.
			if ( previousChainedAction.isTerminal() ) // Only next chained actions can be terminal
				throw new SDKException.InvalidArg( previousChainedAction.getId() );
			if ( !previousChainedAction.isContextSupported( this.getContext() ) )
				throw new SDKException.InvalidArg( this.getContext() );

			chainedActions.add( 0, previousChainedAction );
			m_actionMap.put( Integer.valueOf( previousActionInChainId ), previousChainedAction );
			previousActionInChainId = previousChainedAction.getPreviousActionInChainId();
		}

		chainedActions.add( action );
		// A terminal action never pulls in successors.
		if ( action.isTerminal() )
			return chainedActions;

		IClientAction nextChainedClientAction = null;
		IActionSequenceElement nextChainedAction = null;
		int nextActionInChainId = action.getNextActionInChainId();
		while ( nextActionInChainId != 0 )
		{
			nextChainedClientAction = (IClientAction) queryActionObject( a_infoStore, traversal, nextActionInChainId );
			nextChainedAction = new ActionSequenceElement( nextChainedClientAction, a_locale );
			if ( !nextChainedAction.isContextSupported( this.getContext() ) )
				throw new SDKException.InvalidArg( this.getContext() );

			chainedActions.add( nextChainedAction );
			m_actionMap.put( Integer.valueOf( nextActionInChainId ), nextChainedAction );

			// The chain stops at a terminal action even if that action still names a next action.
			if ( nextChainedAction.isTerminal() ) // A terminal action ends the chain
				return chainedActions;

			nextActionInChainId = nextChainedAction.getNextActionInChainId();
		}

		return chainedActions;
	}
	
	private IInfoObject queryActionObject( IInfoStore a_infoStore, TraversalLogic a_traversal, int a_actionId ) throws SDKException
	{
		String props = "SI_ID, SI_APPLIED_PROPERTIES, SI_ACTION_SET_ACTIONS, SI_NEXT_ACTIONS, SI_PREVIOUS_ACTIONS";
		Query qry = new Query(props,"CI_APPOBJECTS","SI_ID='" + a_actionId + "'",null);
		IInfoObjects objs = a_traversal.getInfoObjects( a_infoStore, qry );
		IInfoObject obj = null;
		// Only the first object is used when more than one matches. No match throws InvalidArg
		// with the id.
		if ( objs.size() > 0 )
		{
			obj = (IInfoObject) objs.get(0);
		}
		else
		{
			throw new SDKException.InvalidArg( a_actionId );
		}
		return obj;
	}
	
	private static IInfoObjects queryActionObjects( IInfoStore a_infoStore, TraversalLogic a_traversal, int[] a_actionIds ) throws SDKException
	{
		String props = "SI_ID, SI_APPLIED_PROPERTIES, SI_ACTION_SET_ACTIONS, SI_NEXT_ACTIONS, SI_PREVIOUS_ACTIONS";
		Query qry = new Query( props, "CI_APPOBJECTS", "SI_ID IN ( " + ActionHelper.buildIdString( a_actionIds ) + " ) ", null );
		IInfoObjects objs = a_traversal.getInfoObjects( a_infoStore, qry );
	
		// Only a completely empty result throws, so callers may receive fewer objects than ids.
		if ( objs.size() > 0 )
		{
			return objs;
		}
		else
		{
			throw new SDKException.InvalidArg( ActionHelper.buildIdString( a_actionIds ));
		}
	}
	
	/**
	 * Escapes single quotes of a value placed in a string literal that is itself nested in a quoted string.
	 */
	private static String escapeNestedLiteral( String a_value )
	{
		// Each single quote becomes four because the value sits in a literal nested inside another
		// quoted literal, so it is doubled once for each level. Example: a'b becomes a''''b.
		return a_value.replace( "'", "''''" );
	}

	private static int[] collectionToIntArray(Collection a_ids) {
		int[] result = new int[a_ids.size()];
		int count = 0;
		for (Iterator iter = a_ids.iterator(); iter.hasNext();) {
			Object id = iter.next();
			// Each element must be an Integer, or this throws ClassCastException.
			result[count++] = ((Integer)id).intValue();
		}
		return result;
	}
	
	/**
	 *  This is the version of queryAvailableActions that is used when constructing the public constructor.
	 *  
	 * @param a_infoStore
	 * @param a_traversal
	 * @param a_actionIds
	 * Mandatory. The ids of actions to query for available function
	 * @param a_objIds optional 
	 * The ids of objects such that available actions to those objects is also queried
	 * @param a_appKind optional. Restricts the actions to those of the given application kind.
	 * @param a_stopAtTerminal true when a_actionIds are the members of one set, in its order
	 * @throws SDKException
	 */
	private static ArrayList queryAvailableActions( IInfoStore a_infoStore, TraversalLogic a_traversal, int[] a_actionIds, int[] a_objIds, String a_appKind, boolean a_stopAtTerminal ) throws SDKException {

		ArrayList availableActionList = new ArrayList();
		
		// Return empty if no actions Ids are provided
		if (a_actionIds.length > 0)
		{
			Query query = null;
			IInfoObjects objs = null;
			IInfoObject obj = null;
			IActionData actionData = null;
			Map unionMap = new HashMap();
			
			String appKindSubClause = "";
			// Query for available action
			if (a_appKind != null && a_appKind.length() > 0) {
				// The application kind goes two quoting levels deep inside the CHILDREN arguments,
				// so escapeNestedLiteral is used rather than a single doubling.
				appKindSubClause = " AND CHILDREN ('SI_NAME=''Application-Action''', 'SI_KIND=''"+escapeNestedLiteral( a_appKind )+"''')";
			}
			
			if ( null != a_objIds && a_objIds.length > 0 )
			{
				// The sub-clause is embedded in a double-quoted argument of
				// SI_AVAILABLE_OBJ_ACTIONS, so its double quotes are doubled.
				query = new Query( "SELECT SI_AVAILABLE_OBJ_ACTIONS ( \"SI_ID IN (" + ActionHelper.buildIdString( a_actionIds ) + ")"+ appKindSubClause.replace( "\"", "\"\"" ) +" \" ) " +
					" FROM CI_INFOOBJECTS, CI_APPOBJECTS, CI_SYSTEMOBJECTS" +
					" WHERE SI_ID IN (" + ActionHelper.buildIdString( a_objIds ) + ")" );

				objs = a_traversal.getInfoObjects( a_infoStore, query );

				for ( int i = 0; i < objs.size(); i++ )
				{
					obj = (IInfoObject) objs.get( i );
					Property src = (Property) obj.properties().getProperty( PropertyIDs.SI_AVAILABLE_OBJ_ACTIONS );
					if ( null == src )
						continue;

					PropertyArrayHelper srcBagHelper = new PropertyArrayHelper( src.getPropertyBag(), PropertyIDs.SI_TOTAL );

					Iterator itr = srcBagHelper.iterator();
					IProperties actionDataProp = null;
					while ( itr.hasNext() )
					{
						actionDataProp = (IProperties) itr.next();
						actionData = new ActionData( actionDataProp );
						// Results from all objects are merged by action id, and a later object
						// overwrites an earlier entry for the same id.
						unionMap.put( Integer.valueOf( actionData.getID() ), actionData );
					}
				}
			}
			else
			{
				// Query for AvailableActions' properties
				String props = "SI_ID, SI_NAME, SI_KIND, SI_PROGID, SI_APPLIED_PROPERTIES, SI_NEXT_ACTIONS, SI_PREVIOUS_ACTIONS";
				query = new Query(props,"CI_APPOBJECTS, CI_SYSTEMOBJECTS, CI_INFOOBJECTS","SI_ID IN ("+ ActionHelper.buildIdString( a_actionIds ) + ")" + appKindSubClause,null);
				objs = a_traversal.getInfoObjects( a_infoStore, query );

				for ( int i = 0; i < objs.size(); i++ )
				{
					obj = (IInfoObject) objs.get( i );
					actionData = new ActionData( obj.properties() );
					unionMap.put( Integer.valueOf( actionData.getID() ), actionData );
				}
			}
			
			// The output follows the order of a_actionIds, skips ids that are not available and,
			// with a_stopAtTerminal, stops after the first terminal action. Example: ids 5, 7, 9
			// with 7 terminal give 5, 7.
			for ( int i = 0; i < a_actionIds.length; i++ )
			{
				actionData = (IActionData) unionMap.get( Integer.valueOf( a_actionIds[ i ]) );
				if ( null != actionData )
				{
					availableActionList.add( actionData );
					if ( a_stopAtTerminal && actionData.isTerminal() )
						break;
				}
			}
		}

		return availableActionList;
		
	}
	

	/**
	 *	This is the version of queryAvailableActions that is used when calling
	 * 	getActionSequencesForActions.  It does the same query, but takes 
	 * 	in a List of collections of action ids and returns a matching array of lists of IActionData.
	 *  So if there are n collections in a_actionIds, the returned array has n members. 
	 * 	If there are no IActionData available for the ith collection in a_actionIds
	 * 	then the corresponding element is an empty list.
	 * 
	 * @param a_infoStore
	 * @param a_traversal
	 * @param a_objIds optional, may be null
	 * @param a_appKind optional
	 * @param a_actionIds List of Collections of Integer action ids
	 * @throws SDKException
	 */
	private static ArrayList[] queryAvailableActions( IInfoStore a_infoStore, TraversalLogic a_traversal, int[] a_objIds, String a_appKind, List a_actionIds) throws SDKException {
		
		// An empty a_actionIds gives a zero-length array.
		ArrayList[] availableActionList = new ArrayList[a_actionIds.size()];
		
		// Return empty if no actions Ids are provided
		if (a_actionIds.size() > 0)
		{
			// Collect unique IDs
			Iterator i = a_actionIds.iterator();
			// Ids shared by several sets are queried only once.
			Set uniqueIds = new HashSet();
			while(i.hasNext()) {
				uniqueIds.addAll((Collection) i.next());
			}
		
			// Call the existing queryAvailableActions method. The ids of all sets are in no set's
			// order, so none is cut here; each set ends at its terminal action in the constructor.
			ArrayList availableActions = queryAvailableActions( a_infoStore, a_traversal, collectionToIntArray(uniqueIds), a_objIds, a_appKind, false );
			
			// Put results into the hashtable
			Map idsToActionData = new Hashtable();
			
			i = availableActions.iterator();
			while(i.hasNext()) {
				IActionData data = (IActionData)i.next();
				idsToActionData.put(Integer.valueOf(data.getID()), data);
			}
			
			i = a_actionIds.iterator();
			for (int index=0; index < a_actionIds.size(); index++) {
				ArrayList filteredActions = new ArrayList();
				Iterator idsIterator = ((Collection)a_actionIds.get(index)).iterator(); 
				// Each set's list keeps that set's own id order and leaves out ids that the
				// combined query did not return.
				while (idsIterator.hasNext()) {
					Integer actionId = (Integer)idsIterator.next();
					if (idsToActionData.containsKey(actionId)) {
						filteredActions.add(idsToActionData.get(actionId));
					}
				}

				availableActionList[index] = filteredActions;
			}
		}
		
		return availableActionList;
		
	}
	
}
