/*
 * Removes the interface tree rooted at VPLMitf/PLMInstance once it has checked that this is
 * consistent. init looks for that root and, if it exists, loads the derivatives of the root
 * interface and of the root relationship, plus a map from each parent interface to its direct
 * derivatives. check1 fails if connections of the root relationship type exist. check2 fails if an
 * interface derivative lacks a relationship of the same name, apart from the discarded ones. clean
 * then deletes the tree bottom-up, and dumpReport checks that every loaded interface was deleted
 * before printing them in deletion order.
 */
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.util.MatrixException;

// VPLMInterfaceMig
//
// Usage: VPLMInterfaceMig [-verbose] [-h|-help]

public class VPLMInterfaceMig_mxJPO {

    // Constants
    static final int ITF = 0 ;
    /**
     * ITF and REL index the parallel arrays below, and plmInstanceSet, by admin object kind.
     */
    static final int REL = 1 ;
    static final String[] ADMINOBJECT_TYPE = {"interface","relationship"} ;
    static final String[] PREFIX = {"VPLMitf/","VPLMrel/"} ;
    static final String[] ROOT = {PREFIX[ITF] + "PLMInstance",PREFIX[REL] + "PLMInstance"} ;
    /**
     * Interface derivatives that check2 accepts without a matching relationship.
     */
    static final HashSet<String> DISCARDED_PLMINSTANCES = new HashSet<String>();
    // Separator used for print dump output
    static final String SEP = ","  ;
    

    // Global data
    final HashSet<String>[] plmInstanceSet = new HashSet[] { new HashSet<String>(), new HashSet<String>() } ;
    /**
     * Maps a parent interface to the interfaces that derive directly from it, as read in init;
     * clean walks it recursively.
     */
    final Map<String,List<String>> plmInstanceInterfaceInheritance = new HashMap<String,List<String>>();
    final List<String> deletedInterfaceList = new ArrayList<String>() ; // in order
    final PrintStream out = System.out ;
    boolean simul = true ;
    boolean verbose = false ;
    boolean migrationNeeded = true ;

    static {
	DISCARDED_PLMINSTANCES.add("VPLMitf/SIMItfSimuSpecRepInstance") ;
	DISCARDED_PLMINSTANCES.add("VPLMitf/ENOCLG_ChapterInstance") ;
	DISCARDED_PLMINSTANCES.add("VPLMitf/ENOCLG_DS_ChapterInstance") ;
    }

    public VPLMInterfaceMig_mxJPO(Context ctx, String[] args) {
    }

    /**
     * Maps an interface name to its relationship counterpart by swapping the prefix, e.g.
     * "VPLMitf/X" becomes "VPLMrel/X". A name without the interface prefix throws.
     */
    private String itfToRel(String itfName) throws Exception {
        if (itfName.startsWith(PREFIX[ITF])) {
            return PREFIX[REL] + itfName.substring(PREFIX[ITF].length()) ;
        }
        else throw new Exception("Invalid interface name \"" + itfName + "\"") ;
    }

    /**
     * Runs one parameterised MQL command and returns its trimmed result. Any error text, even when
     * the command reports success, is raised as a MatrixException.
     */
    private String mqlExecute(Context ctx, String command, String... parameters)
	throws Exception {
	if (verbose) {
	    out.print("MQLExecute command: \"" + command + "\"");
	    for (int i=0 ; i < parameters.length ; i++)
		out.print(", $" + (i+1) + "=\"" + parameters[i] + "\"") ;
	    out.print("\n") ;
	}
        MQLCommand mql = new MQLCommand();
        mql.executeCommand(ctx, command, parameters);
        if (mql.getError().length() != 0) throw new MatrixException(mql.getError().trim());
        String sRet = mql.getResult().trim();
	if (verbose && sRet.length() > 0) out.println("MQLExecute result : \"" + sRet + "\"") ;
	return sRet ;
    }

    private void init(Context ctx) throws Exception
    {
	// directly detect the case migration is useless
	migrationNeeded = false ;
	if (mqlExecute(ctx,"list interface $1",ROOT[ITF]).length() > 0)
	    {
		migrationNeeded = true ;
		// update plmInstanceSet
		for (int i = 0 ; i < 2 ; i++)
		    {
			// The dump holds the root's own name followed by its derivatives, so each set includes
			// its root; dumpReport relies on this when it compares counts.
			String result = mqlExecute(ctx,"print $1 $2 select name derivative dump $3",ADMINOBJECT_TYPE[i],ROOT[i],SEP);
			if (result.length() > 0)
			    {
				String[] array = result.split(SEP) ;
				for (int k = 0 ; k < array.length ; k++)
				    plmInstanceSet[i].add(array[k]) ;
			    }
		    }
		// get derivative infos
	    String result = mqlExecute(ctx,"print interface $1 select $2 $3 dump $4",ROOT[ITF],"derivative.name","derivative.derived",SEP);
	    if (result.length() > 0)
		{
		    String[] array = result.split(SEP) ;
		    // The dump is read as all derivative names followed by their direct parents, paired by
		    // index. For A,B,P,A, half is 2, so A pairs with P and B pairs with A, giving P to [A]
		    // and A to [B].
		    int half = array.length / 2 ;
		    for (int j = 0 ; j < half ; j++)
			{
			    String inheritedInstance = array[j] ;
			    String parentInstance    = array[j+half] ;
			    List<String> list = plmInstanceInterfaceInheritance.get(parentInstance) ;
			    if (list == null)
				// Add en non null list as default value
				plmInstanceInterfaceInheritance.put(parentInstance,list = new ArrayList<String>()) ;
			    list.add(inheritedInstance) ;
			}
		}
	    }
    }

    private void check1(Context ctx) throws Exception
    {
	// Asks for at most 5 connections whose type is the root relationship type itself, not a
	// derived one; any output aborts the run.
	String result = mqlExecute(ctx,"query connection type $1 vault $2 limit $3 where $4 select $5 physicalid interface",ROOT[REL],"*","5","type=='" + ROOT[REL] + "'","id");
	if (result.length() > 0) throw new Exception("Check1: Database contains deprecated PLMInstances : \n" + result) ;
    }

    private void check2(Context ctx) throws Exception
    {
	Iterator<String> itr = plmInstanceSet[ITF].iterator() ;
	while(itr.hasNext())
	    {
		String itfPLMInstance = itr.next() ;
		String relPLMInstance = itfToRel(itfPLMInstance) ;
		if (!plmInstanceSet[REL].contains(relPLMInstance)
		    && !DISCARDED_PLMINSTANCES.contains(itfPLMInstance))
		    throw new Exception("Check2: Issue with interface \"" + itfPLMInstance + "\" : associated relationship \""+ relPLMInstance + "\" is missing") ;
	}
    }

    /**
     * Deletes an interface after first deleting, depth-first, every interface derived from it, so
     * children go before parents. The list built this way records that order.
     */
    private void clean(Context ctx, String plmInstance) throws Exception
    {
	// At first delete derivateds
	List<String> derivedList = plmInstanceInterfaceInheritance.get(plmInstance) ;
	if (derivedList != null)
	    {
		Iterator<String> itr = derivedList.iterator() ;
		while(itr.hasNext())
		    clean(ctx,itr.next()) ;
	    }
	// Second delete interface
	mqlExecute(ctx,"delete interface $1",plmInstance);
	deletedInterfaceList.add(plmInstance) ;
    }

    private void dumpReport() throws Exception
    {
	// When no migration was needed both collections are empty and the check passes. Otherwise it
	// holds only if every interface under the root, the root included, was reached through the
	// map.
	if (plmInstanceSet[ITF].size() != deletedInterfaceList.size())
	    throw new Exception("Number VPLMitf/PLMInstance derivatives != deleted interfaces (" + plmInstanceSet[ITF].size() + "!=" + deletedInterfaceList.size() +")");
	if (migrationNeeded)
	    {
		out.println("Cleaned interfaces:") ;
		Iterator<String> itr = deletedInterfaceList.iterator() ;
		while(itr.hasNext()) out.println("delete interface "+itr.next()) ; 
	    }
        else out.println("No interface to clean") ;

     }

    /**
     * Returns false after printing help, so mxMain does nothing, and throws on any argument other
     * than -verbose, -h or -help.
     */
    private boolean scanArgs(String [] args) throws Exception {
	int i = 0 ;
	while (i < args.length)
	    {
		if ("-verbose".equals(args[i])) {
		    verbose = true ;
		    ++i ;
		} else if ("-help".equals(args[i]) || "-h".equals(args[i])) {
		    out.println("Syntax: VPLMInterfaceMig [-verbose] [-h|-help]") ;
		    return false ;
		} else {
		    throw new Exception("Invalide argument \"" + args[i] + "\"; syntax is "
					+ "Syntax: VPLMInterfaceMig [-verbose] [-h|-help]") ;
		}
	    }
	return true ;
    }
    
    public int mxMain(Context context, String[] args) throws Exception {
	if (scanArgs(args)) {
	    try {
		context.setApplication("VPLM");
		init(context) ;
		if (migrationNeeded)
		    {
			check1(context) ;
			check2(context) ;
			clean(context,ROOT[ITF]) ;
		    }
		dumpReport() ;
	    } catch (Exception e) {
		if (verbose) e.printStackTrace(out) ;
		// Exceptions are passed back to the caller; the stack trace is printed first only in
		// verbose mode.
		throw e ;
	    }
	}
	return 0;
    }
}
