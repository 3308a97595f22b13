/*
 * Command-line tool that adds the LastPIDAndRole string attribute to SemanticRelation paths and
 * then fills, checks or repairs it. For -schema, one update transaction creates the attribute and
 * attaches it to the path type. For the other modes, a path query first writes the ids of the
 * paths to process into one file per worker, in blocks of TRANSACTION_SIZE. Then, except in check
 * mode, one MigThread per file sets each path's value to its last element physical id, a pipe, and
 * its Role. A main loop polls the workers until all of them end, and a successful migration run
 * records a status business object.
 */
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.Iterator;

import matrix.db.Attribute;
import matrix.db.AttributeList;
import matrix.db.AttributeType;
import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.db.Path;
import matrix.db.PathQuery;
import matrix.db.PathQueryIterator;
import matrix.db.PathWithSelect;
import matrix.util.MatrixException;
import matrix.util.StringList;

/*
 Multithreaded tool filling the LastPIDAndRole attribute of SemanticRelation paths.
 Modes: -schema, -migration, -check, -repair (see help()).
*/
public class SRLastPIDAndRole_mxJPO {

    /**
     * Select keys and names shared by the query in runMigration and the per-batch fetch in
     * MigrateSRs.
     */
    private static final String    PATH_TYPE_NAME         = "SemanticRelation"  ;
    private static final String    PATH_PIDS              = "element.physicalid"  ;
    private static final String    OWNER_ID               = "owner.id"   ;
    private static final String    OWNER_MODIFIED         = "owner.modified"   ;
    private static final String    ROLE_ATTR_NAME         = "Role" ;
    private static final String    NEW_ATTR_NAME          = "LastPIDAndRole" ;
    /**
     * Default given to the new attribute by the schema upgrade; migration mode selects only paths
     * still holding it.
     */
    private static final String    NEW_ATTR_DEFAULT_VALUE = "NA" ;
    /**
     * Ids per worker transaction, which is also the block size used when spreading ids over the
     * worker files.
     */
    private static final int       TRANSACTION_SIZE       = 100;
    private static final int       PAGE_SIZE              = 50;
    private static final int       MAX_ERRORS             = 100;

    public SRLastPIDAndRole_mxJPO(Context context, String args[]) {
    }

    /**
     * Always returns 0; any exception from run is printed, not passed back to the caller.
     */
    public int mxMain(Context context, String[] args ) {

        try {
            run(context,args);
        } catch (Exception e) {
            System.out.println("Error in mxMain ");
            e.printStackTrace();
        }

        return 0 ;
    }

    private void help()
    {
        String progName = getProgName();
        System.out.println("Usage:");
        System.out.println("\texec prog  " + progName + " -schema");
        System.out.println("\texec prog  " + progName + " -migration|-check|-repair  [ -dir <working directory> ] [ -thread <number of thread> ] [-limit <number of SR to migrate> ] ");
        System.out.println("\texec prog  " + progName + " -help");
        System.out.println("Options:");
        System.out.println("\t-schema                         \tLaunch schema upgrade ");
        System.out.println("\t-migration                      \tLaunch the migration ");
        System.out.println("\t-check                          \tCheck if " + NEW_ATTR_NAME + " attribute value is consistent with SR and return id of inconsistent SR. ");
        System.out.println("\t-repair                         \tRepair  inconsistent with SR. ");
        System.out.println("\t-help                           \tPrint this help");
        System.out.println("\t-dir <working directory>        \tDirectory for SR list files[default: /tmp]");
        System.out.println("\t-thread <number of thread>      \tNumber of parallel thread used [default: 10]");
        System.out.println("\t-limit <number of SR >          \tMax number of SR migrate or repair  [default: no limit]");
    }

    /**
     * Parses arguments and dispatches by mode, and always returns 0. Options after the mode are
     * read pairwise, so a missing value or an unknown option throws and is printed here. With no
     * arguments it prints help.
     */
    private int run(Context context,String[] args) throws MatrixException
    {
        // 0. Parse Argument
        try {

            context.setApplication("VPLM");
            int nbArg = 0 ;
            int limit = 0 ;
            // Used when -thread is not given; check mode later forces it to 1.
            int threadNumber=3;
            String workingDir = System.getProperty("java.io.tmpdir");

            if ( args.length > 0 )
            {
                String mode = args[nbArg++];
                if ( mode.equals("-help") )
                {
                    help();
                }
                else if ( mode.equals("-schema") )
                {
                    runSchemaUpgrade(context);
                }
                else if ( mode.equals("-migration") || mode.equals("-check") || mode.equals("-repair") )
                {
                    boolean checkMode = false;
                    boolean repairMode = false;
                    if ( mode.equals("-check") )
                        checkMode = true;
                    else if ( mode.equals("-repair") )
                        repairMode = true;


                    while ( nbArg < args.length )
                    {
                        String opt = args[nbArg++];
                        if ( (opt.equals("-dir")) )
                        {
                            if ( nbArg < args.length)
                            { workingDir = args[nbArg++]; }
                            else
                                throw new Exception("ERROR: -dir require a directory name");
                        }
                        else if ( opt.equals("-thread") )
                        {
                            if ( nbArg < args.length )
                            {
                                threadNumber = Integer.parseInt(args[nbArg++]);
                            }
                            else
                                throw  new Exception("ERROR: -thread require an integer");
                        }
                        else if ( opt.equals("-limit") )
                        {
                            if ( nbArg < args.length )
                                limit = Integer.parseInt(args[nbArg++]);
                            else
                                throw new Exception("ERROR: -limit require an integer");

                        }
                        else
                            throw new Exception("ERROR: " + opt + " is not expected")  ;
                    }
                    // Rejected before any query runs, because the per-worker id files are created
                    // in this directory.
                    File f = new File(workingDir);
                    if ( !f.isDirectory() )
                        throw new Exception("ERROR: " + workingDir + " is not a correct directory") ;
                    runMigration(context,threadNumber,workingDir,limit,checkMode,repairMode);
                }
                else
                    throw new Exception("ERROR: " + mode  + " is not a correct mode -help for help" ) ;
            }
            else
                help();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return  0;
    }


    /**
     * Derives the program name from the class name, e.g. "class SRLastPIDAndRole_mxJPO" splits to
     * "SRLastPIDAndRole_mxJPO", and cutting at the last underscore gives "SRLastPIDAndRole". It is
     * used in help text and in the id file names.
     */
    private String getProgName()
    {
        String fullname =  this.getClass().toString();
        // Remove the "class " prefix
        String[] fullnames = fullname.split(" ");
        fullname = fullnames[1] ;
        // Remove the _mxJPO
        int last =  fullname.lastIndexOf("_");
        return fullname.substring(0, last);
    }


    private void runSchemaUpgrade(Context context) throws MatrixException
    {
        try {

            Long starttime = System.currentTimeMillis() ;
            System.out.println("Schema upgrade : this may take a while");
            // A single update transaction covers both schema commands, so either the attribute is
            // created and attached together, or neither change is committed.
            context.start(true);
            MQLCommand mql = new MQLCommand();
            Boolean isOk =  mql.executeCommand(context,"add attribute $1 type String default '$2' ;" , new String[]{NEW_ATTR_NAME,NEW_ATTR_DEFAULT_VALUE} );
            if  ( ! isOk )
            {
               context.abort();
               System.out.println("Schema upgrade failded ");
            }
            else
            {
                mql = new MQLCommand();
                // Attaching the attribute to the path type is what gives every SemanticRelation
                // path a value, the default one, for migration mode to select.
                isOk =  mql.executeCommand(context, "mod pathtype $1 add attribute $2 ;", new String[]{PATH_TYPE_NAME,NEW_ATTR_NAME});
                if  ( ! isOk )
                {
                    context.abort();
                    System.out.println("Schema upgrade failded ");
                }
                else
                {
                    context.commit();
                    Long elapse = (System.currentTimeMillis() - starttime) / 1000;
                    System.out.println("Schema upgrade: done in " + elapse + " secs. ");
                }
            }

        } catch (Exception e) {
            System.out.println("Error in runSchemaUpgrade ");
            e.printStackTrace();
        }
    }


    /**
     * Runs a read transaction that is always aborted in finally, since it only lists. Returns
     * false both when the name is absent from the result text and when the command fails.
     */
    private boolean checkAttrExistance(Context context,String attrName) throws MatrixException
    {
        try {
            context.start(false);
            MQLCommand mql = new MQLCommand();
            if ( ! mql.executeCommand(context, "list attribute $1 ;", new String[]{attrName}) )
                throw new Exception("ERROR:  list attribute failed in checkAttrExistance");
            return mql.getResult().contains(attrName) ;
        } catch (Exception e) {
            System.out.println("Error in checkAttrExistance ");
            e.printStackTrace();
            return false;
        } finally
        {
            context.abort();
        }
    }


    /**
     * Works in two phases: a single query pass writes the ids needing work into per-worker files,
     * then workers read those files. In check mode the files are written but no worker runs, so
     * only the printed report matters. successFull combines every worker flag and any exception
     * here, and it alone decides whether the status object is written.
     */
    private void runMigration(Context context,int threadNumber,String workingDir,int limit,boolean checkMode, boolean repairMode) throws MatrixException
    {
        boolean successFull = true ;
        // Exactly one of the three modes is active; migration mode is the case with neither check
        // nor repair set.
        boolean migMode = ! (checkMode | repairMode);
        PathQueryIterator  pqi = null;
        final String BOOL_INI_VAR_COMMAND = "set system inivar set $1 $2 ;" ;

        try {
            // 1. Check parameters
            if ( checkMode )
                threadNumber= 1;
            // Without the attribute the where clause and the selects below would refer to an
            // attribute that does not exist, so the run stops and asks for the schema upgrade.
            if ( ! checkAttrExistance(context,NEW_ATTR_NAME) )
                throw new Exception("ERROR:  "  +  NEW_ATTR_NAME + " does not exist. Launch schema upgrade first" ) ;
            //2. selection SR
            System.out.println("Starting " +  getProgName() + " in working directory " + workingDir );
            String  start = Long.toString(System.currentTimeMillis());

            // One file and one writer per worker. The shared start value in the names keeps one
            // run's files apart from those of an earlier run in the same directory.
            String[] fileNames = new String[threadNumber] ;
            BufferedWriter[] outputFiles = new BufferedWriter[threadNumber];
            // create files
            for (int i = 0; i < threadNumber; i++) {
                // Names follow <dir>/<prog>_<start>_<i>. The thread start below rebuilds the same
                // names, so both must use the same pattern and start value.
                fileNames[i] = workingDir + "/" + getProgName() + "_" + start + "_" + i;
                File srFile = new File(fileNames[i]);
                outputFiles[i] = new BufferedWriter(new FileWriter(srFile));
            }

            StringList sl = new StringList();
            sl.addElement("id");
            // Migration mode needs only ids, because its query already keeps just default-valued
            // paths. Check and repair must fetch the current value, the Role and the element ids
            // to compare them.
            if (! migMode)
            {
                sl.addElement("attribute[" + NEW_ATTR_NAME + "]");
                sl.addElement("attribute[" + ROLE_ATTR_NAME + "]");
                sl.addElement(PATH_PIDS);
            }
            PathQuery pq = new PathQuery();
            pq.setPathType(PATH_TYPE_NAME);

            if (migMode)
                pq.setWhereExpression("attribute[" + NEW_ATTR_NAME + "]==\'" + NEW_ATTR_DEFAULT_VALUE + "\'");

            // The query covers only these two vaults.
            pq.setVaultPattern("vplm,vplm_archive");


            // 3. Creation of file  SR to process

            Long starttime = System.currentTimeMillis() ;
            // A read transaction for the query; the finally block aborts it after the workers are
            // done.
            context.start(false);
            pqi = pq.getIterator(context, sl, (short) PAGE_SIZE, new StringList());
            int migCount = 0;
            int i = 0;
            // In migration mode an empty result ends the run early and closes the still-empty
            // files. Check and repair go on even with no rows and report zero counts.
            if ( !pqi.hasNext() && migMode ) {
                System.out.println("No more SR to migrate");
                for ( int j = 0; j < threadNumber; j++)
                    outputFiles[j].close();
            }
            else
            {
                // limit counts only ids written to the files, not rows read, so in check and
                // repair modes correct paths do not use up the limit.
                while (pqi.hasNext() && (limit == 0 || migCount < limit) ) {
                    i++;
                    // Spreads ids in blocks of TRANSACTION_SIZE across the files in turn. With 3
                    // threads, ids 0-99 go to file 0, 100-199 to file 1, 200-299 to file 2, and id
                    // 300 wraps to file 0; for id 250, 250 % 300 = 250 and 250 / 100 = 2. Each
                    // worker's transactions then match these blocks.
                    int fileIndex = (migCount % (TRANSACTION_SIZE * threadNumber)) / TRANSACTION_SIZE;
                    PathWithSelect pws = pqi.next();

                    String sr = pws.getSelectData("id");
                    boolean needMig = true ;
                    if ( ! migMode )
                    {
                        String role = pws.getSelectData("attribute[" + ROLE_ATTR_NAME + "]");
                        StringList  listPid = pws.getSelectDataList(PATH_PIDS);
                        // The expected value uses the last element's physical id. For elements
                        // with ids A, B, C and Role R, the value is "C|R"; an empty element list
                        // would make get fail on index -1.
                        String lastPid = listPid.get(listPid.size() - 1);
                        String expectedAttributeValue = lastPid + "|" + role ;
                        String actualAttributeValue = pws.getSelectData("attribute[" + NEW_ATTR_NAME + "]");
                        // A value that differs in any way, including the default one, counts as
                        // needing work.
                        needMig = ! actualAttributeValue.equals(expectedAttributeValue);
                        if ( needMig && checkMode )
                        {
                            System.out.println("SR " + sr + " " + NEW_ATTR_NAME + " attribute value is incorrect" );
                            System.out.println("-- Expected value: " + expectedAttributeValue);
                            System.out.println("-- Current  value: " + actualAttributeValue);
                        }

                    }
                    if (needMig) {
                        migCount++;
                        outputFiles[fileIndex].write(sr);
                        outputFiles[fileIndex].newLine();
                    }
                    if ( !migMode )
                    {
                        if ( i % 1000 == 0)
                            System.out.println(migCount + "  corrupted SR over " +  i + " SR checked." );
                    }
                    // Flushes all writers whenever the written count is a multiple of one full
                    // round of blocks. The count only grows when an id is written.
                    if (migCount % (TRANSACTION_SIZE * threadNumber) == 0)
                        for (int j = 0; j < threadNumber; j++)
                            outputFiles[j].flush();


                } // end While

                // The files must be flushed and closed before the workers open them for reading.
                for ( int j = 0; j < threadNumber; j++)
                {
                    outputFiles[j].flush();
                    outputFiles[j].close();
                }
                if ( migMode )
                    System.out.println(migCount + " SRs to be migrated " ) ;
                else
                {
                    if ( checkMode )
                        System.out.println(migCount + "  corrupted SR over " +  i + " SR checked." );
                    else if ( repairMode )
                        System.out.println(migCount + " SR to be repaired over " +  i + " SR checked." );
                }

                // 4. For each file Process SR in file
                if ( ! checkMode )
                {
                    MQLCommand mql = new MQLCommand();
                    // Set to FALSE before the workers run; the finally block sets it back to TRUE,
                    // even on error, whenever not in check mode.
                    if ( ! mql.executeCommand(context, true, true, BOOL_INI_VAR_COMMAND, new String[]{"MX_PROPAGATE_MODIFY_FOR_PATH","FALSE"}) )
                        throw new MatrixException("failed to set MX_PROPAGATE_MODIFY_FOR_PATH to FALSE");


                    MigThread[] migThread = new MigThread[threadNumber];

                    for (i = 0; i < threadNumber; i++) {
                        System.out.println("Start Thread" + i);

                        // Each worker gets its own Context built from the main one, so threads do
                        // not share a session.
                        Context ctx = new Context(null, context, null);
                        // The file name is rebuilt with the same pattern and start value as when
                        // the files were written, so worker i reads file i.
                        migThread[i] = new MigThread(ctx, workingDir + "/"  + getProgName() + "_" + start + "_" + i, i);
                    }


                    // The loop polls once a second and ANDs every worker's success flag, so one
                    // failure marks the whole run failed.
                    boolean anyAlive = true;
                    // Polls once a second until no worker is alive. Since the flags are ANDed
                    // again on each pass, a worker that failed at any point keeps successFull
                    // false.
                    while (anyAlive) {
                        Thread.sleep(1000);
                        anyAlive = false;
                        for (i = 0; i < threadNumber; i++) {
                            anyAlive |= migThread[i].isAlive();
                            successFull &= migThread[i].isSuccessFull();

                        }
                    } // end while runnning thread
                }
            } //else end file empty

            // starttime was taken before the query, so this time covers both the file building and
            // the worker processing.
            Long elapse =  (System.currentTimeMillis() - starttime) / 1000 ;
            if ( !checkMode )
                System.out.println(migCount + " SRs Migrated in " + elapse + " secs. ");

            if ( ! checkMode && successFull )
                System.out.println("All thread run successfully");
            else if ( ! checkMode )
                System.out.println("At least one thread failed");
        } catch (Exception e) {
            successFull = false;
            System.out.println("Error in runMigration ");
            e.printStackTrace();
        } finally
        {
            // When this command fails, the throw skips the closing of the query iterator and the
            // abort of the main transaction below.
            if (! checkMode)
            {
                MQLCommand mql = new MQLCommand();
                if ( ! mql.executeCommand(context, true, true, BOOL_INI_VAR_COMMAND, new String[]{"MX_PROPAGATE_MODIFY_FOR_PATH","TRUE"}) )
                    throw new MatrixException("failed to set MX_PROPAGATE_MODIFY_FOR_PATH  back to TRUE");
            }
            if ( pqi != null)
                pqi.close();
            context.abort();
        }

        // Only a migration run that finished with no error records the status object. A failure to
        // create it is only printed and does not change the outcome.
        if ( successFull && migMode)
        // Write into VPLM data migration status object
        {
            MQLCommand mql = new MQLCommand();
            try {
                mql.executeCommand(context, true, true,
                        "add bus  $1 $2 $3 policy $4 vault $5 $6 '$7' ;",
                        new String[]{"VPLMDataMigration" ,"SRLastPIDAndRole" , "---","VPLMDataMigration_Policy"
                        ,"vplm","VPLMsys/MigrationStatus",
                        "FINISHED"});
            } catch (Exception e) {
                System.out.println("Enable to create VPLMDataMigration SRLastPIDAndRole object ");
            }
        }

    }



    /* **************************************************************************
     * inner class MigThread
     * ************************************************************************** */
    private class MigThread implements Runnable
    {
        /**
         * Worker that owns one id file and a derived Context. It starts its own thread on
         * construction and shows its state through isAlive and the success flag polled by
         * runMigration.
         */
        int   threadId ;
        Thread myThread;
        Context ctx ;
        String filePath;
        boolean success = true;

        MigThread(Context ctx, String filePath,int threadId)
        {
            this.filePath = filePath ;
            this.ctx =ctx ;
            this.threadId = threadId ;
            // The thread starts inside the constructor, so processing begins as soon as
            // runMigration creates the worker.
            myThread = new Thread(this, "MigThread" + threadId);
            myThread.start();            // Start the thread

        }



        public boolean isAlive()
        {
            return myThread.isAlive();
        }

        public boolean isSuccessFull()
        {
            return success;
        }

        /**
         * Reads the file line by line, fills an array of TRANSACTION_SIZE ids, and commits each
         * full array as one batch through MigrateSRs. Reading stops after the first batch that
         * fails, and any exception also marks the worker failed.
         */
        public void run()
        {
            try {
                Long starttime = System.currentTimeMillis() ;
                File file = new File(filePath);
                RandomAccessFile f = new RandomAccessFile(file,"r");
                String srId ;
                int i = 0;

                if ( !file.exists() ) {
                    success = false  ;
                    throw  new Exception("ERROR: "+filePath + "does not exists") ;
                }



                String[] srIds = new  String[TRANSACTION_SIZE];
                // success is part of the loop test, so a failed batch ends reading before the next
                // line is buffered.
                while ((srId = f.readLine()) != null  && success) {
                    int slot = i % TRANSACTION_SIZE;
                    srIds[slot] = srId ;
                    i++;

                    if ( slot == (TRANSACTION_SIZE -1) ) {
                        success = MigrateSRs(srIds);
                        // log progress every 1000 SRs
                        if ( i % 1000  == 0)
                        {
                            Long elapse =  (System.currentTimeMillis() - starttime) / 1000 ;
                            System.out.println("Thread " + threadId + " has processed " + i + " SRs in " + elapse + " secs.");
                        }
                        // A fresh array per batch, because MigrateSRs sorts the array it is given
                        // in place.
                        srIds = new String[TRANSACTION_SIZE];

                    }

                }
                // Handles the last partial batch. For 250 lines, two full batches of 100 are done
                // in the loop, slot is 50, and ids 0 to 49 of the buffer form the third batch.
                // With an exact multiple of 100, slot is 0 and nothing is left.
                int slot = i % TRANSACTION_SIZE;
                if ( slot != 0 )
                    success = MigrateSRs(Arrays.copyOfRange(srIds, 0, slot));
                f.close();

                System.out.println("Thread " + threadId + " has finish to process " + i + " SRs.");

            } catch (Exception e) {
                success = false ;
                System.out.println("Error: " ) ;
                e.printStackTrace();
            }

        }

        /**
         * Updates one batch of paths in its own update transaction on a fresh Context derived from
         * the worker's. It returns true only after the commit; on any exception the finally block
         * aborts the transaction, destroys the Context, and returns false.
         */
        boolean MigrateSRs(String[] srIds) throws MatrixException
        {
            Context context = null;
            boolean ok = false;

            try {

                context = new Context(null, ctx, null);
                context.start(true, true, true);

                StringList  sl = new StringList();
                sl.addElement("attribute[" + ROLE_ATTR_NAME + "]");
                sl.addElement(PATH_PIDS);
                AttributeType ATR = new AttributeType(NEW_ATTR_NAME);
                // Sorts the batch in place before fetching; the caller does not reuse the array
                // afterwards.
                Arrays.sort(srIds);

                // Fetches Role and element physical ids for the whole batch in one call, then
                // builds each value as in the check, e.g. elements A, B, C and Role R give "C|R".
                Iterator<PathWithSelect> it = Path.getSelectPathData(context, srIds, sl, false).iterator();
                while ( it.hasNext() )
                {
                    PathWithSelect pws = it.next();
                    String role = pws.getSelectData("attribute[" + ROLE_ATTR_NAME + "]");
                    StringList  listPid = pws.getSelectDataList(PATH_PIDS);
                    String lastPid = listPid.get(listPid.size() - 1);
                    String newAttrValue = lastPid + "|" + role ;
                    Attribute attr = new Attribute(ATR, newAttrValue);
                    AttributeList attrs = new AttributeList(1);
                    attrs.addElement(attr);
                    pws.setAttributes(context,attrs);
                }

                // ok is set only after the commit, so the finally block rolls back and cleans up
                // exactly when the commit was not reached.
                context.commit();
                ok = true;
                context.destroy();

            } catch (Exception e) {
                System.out.println("Error: " ) ;
                e.printStackTrace();
            } finally
            {
                if ( !ok && context != null )
                {
                    context.abort();
                    context.destroy();
                }
                return ok ;
            }

        }

    }




}
