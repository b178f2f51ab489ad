/*
 * Counts the documents under a given container that the calling user may see, and returns the
 * count as JSON. run checks that the caller can read the container, logs in as Administrator and
 * reloads the container in that session. createQuery then builds an NXQL path query whose access
 * clause comes from manageMentionsAndVisibilite. postTreatmentDocuments filters the results again
 * in Java, using the user model, group lists and portal mentions that createQuery stored in
 * fields, so the query must be built before filtering. The response carries the repository name,
 * the filtered total and the number of folderish results that are not NoticeBib.
 */
package com.galrilix.clade.nuxeo.core.operation;

import com.galrilix.clade.nuxeo.core.operation.helper.DocUtils;
import com.galrilix.clade.nuxeo.core.operation.helper.PerfUtils;
import com.galrilix.clade.nuxeo.helper.NuxeoHelper;
import com.galrilix.clade.nuxeo.helper.QueryHelper;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;
import javax.ws.rs.core.Context;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.nuxeo.ecm.automation.core.annotations.Operation;
import org.nuxeo.ecm.automation.core.annotations.OperationMethod;
import org.nuxeo.ecm.automation.core.annotations.Param;
import org.nuxeo.ecm.core.api.Blob;
import org.nuxeo.ecm.core.api.Blobs;
import org.nuxeo.ecm.core.api.CoreSession;
import org.nuxeo.ecm.core.api.DocumentModel;
import org.nuxeo.ecm.core.api.DocumentModelList;
import org.nuxeo.ecm.core.api.IdRef;
import org.nuxeo.ecm.core.api.NuxeoPrincipal;
import org.nuxeo.ecm.core.api.PropertyException;
import org.nuxeo.ecm.core.api.impl.DocumentModelListImpl;
import org.nuxeo.ecm.core.api.security.ACE;
import org.nuxeo.ecm.core.api.security.ACL;
import org.nuxeo.ecm.core.query.QueryParseException;
import org.nuxeo.ecm.core.query.sql.NXQL;
import org.nuxeo.ecm.platform.usermanager.UserManager;
import org.nuxeo.runtime.api.Framework;

/**
 * Opération automation pour récupérer le nombre de sous documents d'un container donné.
 *
 */
@Operation(id=GetNbDocs.ID, category="DGA_CLADE", label="Get Number of Docs", description="Get the number of documents in a given container")
public class GetNbDocs {

    public static final String ID = "DGA_CLADE.GetNbDocs";
    private static final Log log = LogFactory.getLog(GetNbDocs.class);

    @Context
    protected CoreSession session;

    @Param(name = "value")
    protected DocumentModel doc;

    /**
     * Suffixes added to a portal name to form its group names; for portal P1 the groups are
     * P1_ADMINISTRATORS and P1_USERS.
     */
    private static final String USERS_SUFFIX = "_USERS";
    private static final String ADM_SUFFIX = "_ADMINISTRATORS" ;

    /**
     * Session opened under the Administrator login; run closes it in its finally block.
     */
    private CoreSession sessionAdm = null;

    /**
     * Per-call state set while createQuery runs and read later by postTreatmentDocuments,
     * hasUserRole and isUserInFuncRole.
     */
    private UserManager userManager ;
    private NuxeoPrincipal principal ;
    private DocumentModel userModel = null ;
    /**
     * The principal's full group list, set by getAdminAndUserGroups and matched against ACE names
     * in hasUserRole.
     */
    private List<String> userGroups = null ;
    /**
     * Only those of the principal's groups named exactly portal+_ADMINISTRATORS or portal+_USERS
     * for the container's portal.
     */
    private List<String> admGroupsUser ;
    /**
     * Mention values for the container's portal taken from the user's profile, e.g. profile
     * 'P1:M1,P2:M2' with portal P1 gives [M1]; stays empty when the user has no mentions.
     */
    private List<String> mentionsUser = Lists.newArrayList();

    @OperationMethod
    public Blob run() {

        // Start time for PerfUtils; the matching endMethod is in finally, so the timing is
        // recorded on every return path.
        Date startDate = PerfUtils.startMethod(GetNbDocs.ID);

        // Without an injected session, the document's own session is used for the permission check
        // and for the repository name in the response.
        if(session == null){
            session = doc.getCoreSession();
        }
        // The id is kept so that the same document can be reloaded in the Administrator session
        // below.
        String docId = doc.getId();
        userManager = Framework.getService(UserManager.class);
        principal = (NuxeoPrincipal) session.getPrincipal() ;
        String currentUser = principal.getName() ;
        // Number of folderish results other than NoticeBib, counted after filtering.
        Integer countF = 0 ;
        StringBuilder query = null;
        LoginContext loginContext = null;
        try {
            // The permission check uses the caller's own session, before the switch to
            // Administrator; without ReadProperties on the container, an error JSON is returned
            // and no query runs.
            if(!session.hasPermission(principal, doc.getRef(), "ReadProperties")){
                String msg = "L'utilisateur courant n'a pas les droits de lecture sur le document parent. Accès impossible au contenu du document : "+NuxeoHelper.displayDocInfos(doc, currentUser) ;
                log.error(msg);
                return Blobs.createBlob(DocUtils.getExceptionJSON("500", msg), "application/json");
            }
            //On se connecte sous le compte Administrator
            loginContext = Framework.loginAsUser("Administrator");
            // From here on, the query runs with Administrator rights, so the caller's access rules
            // are rebuilt in the NXQL clause and in postTreatmentDocuments.
            loginContext.login();
            sessionAdm = NuxeoHelper.getSession();
            // doc now refers to the copy loaded by the Administrator session, so createQuery reads
            // its path and clb:portail with full rights.
            doc = sessionAdm.getDocument(new IdRef(docId));

            query = createQuery();

            DocumentModelList docChilds = sessionAdm.query(query.toString());

            // The total and countF are both taken from the filtered list, not from the raw query
            // result.
            docChilds = postTreatmentDocuments(docChilds);

            // Example: four filtered results, made of two folderish Dossier documents, one
            // folderish NoticeBib and one non-folderish document, give a total of 4 and a countF
            // of 2.
            for (int i = 0; i < docChilds.size(); i++) {
                DocumentModel d = docChilds.get(i);
                if (d.isFolder()){
                    String type = d.getType();
                    if (!"NoticeBib".equals(type)) {
                        countF++;
                    }
                }
            }

            // The repository name comes from the caller's session, because the Administrator
            // session is closed in finally.
            return Blobs.createBlob(DocUtils.getNbDocsResponseJSON(session.getRepositoryName(), docChilds.size(), countF), "application/json");
        } catch (QueryParseException e){
            String msg = "La requête n'est pas valide : "+query.toString();
            log.error(msg);
            return Blobs.createBlob(DocUtils.getExceptionJSON("500", msg), "application/json");
        } catch (LoginException e) {
            String msg = "Erreur lors de la connexion sous le compte Administrator : "+e.getMessage();
            log.error(msg);
            return Blobs.createBlob(DocUtils.getExceptionJSON("500", msg), "application/json");
        } catch (Exception e){
            String msg = "Erreur inconnue lors de la recherche : "+e.getMessage();
            log.error(msg);
            return Blobs.createBlob(DocUtils.getExceptionJSON("500", msg), "application/json");
        } finally {
            // The Administrator session is closed before the logout. Both are null-checked because
            // the early permission return leaves them unset, and a failed login leaves the session
            // unset.
            if (sessionAdm != null) {
                sessionAdm.close();
            }
            if (loginContext != null) {
                try {
                    loginContext.logout();
                } catch (LoginException e) {
                    log.error("Erreur de logout sous le compte Administrator");
                }
            }
            PerfUtils.endMethod(GetNbDocs.ID, startDate);
        }
    }

    /**
     * Builds an NXQL query over DocNumerique, Dossier and NoticeBib documents under the container
     * path, then adds the access clause and the live-document filters. Example: path /ws/A gives
     * WHERE ecm:path STARTSWITH '/ws/A' AND ((...)) AND ecm:mixinType != 'HiddenInNavigation' AND
     * ...
     */
    private StringBuilder createQuery() {

        // Kept in the field, which hasUserRole also reads after the query.
        userModel = userManager.getUserModel(principal.getName());
        StringBuilder query = new StringBuilder() ;

        query.append("SELECT * FROM DocNumerique, Dossier, NoticeBib WHERE ecm:path STARTSWITH '");
        // The path is escaped for a single-quoted NXQL literal, so a quote in a folder name does
        // not end the string.
        query.append(NXQL.escapeStringInner(doc.getPathAsString())).append("'");

        final DocumentModel userModel = userManager.getUserModel(principal.getName());
        // The container's clb:portail value selects which profile mentions and portal groups
        // apply; it may be null.
        query = manageMentionsAndVisibilite(query, userModel, principal, (String) doc.getPropertyValue("clb:portail"));

        // Keeps only live, visible documents by excluding HiddenInNavigation documents, checked-in
        // versions and deleted ones.
        query.append(" AND ").append("ecm:mixinType != 'HiddenInNavigation' AND ecm:isCheckedInVersion = 0 AND ecm:currentLifeCycleState != 'deleted'");

        if(log.isInfoEnabled()) log.info("Requête de récupération des enfants du document parent "+doc.getTitle()+" : "+query.toString());

        return query;
    }

    /**
     * Génération de la clause sur les documents du portail sur laquelle l'utilisateur est connecté
     * @param clause : clause a générer. Construite à partir de la chaine initial
     * @param userModel : modèle document représentant l'utilisateur connecté
     * @param principal : utilisateur connecté
     * @param portail : portail sur lequel l'utilisateur est connecté
     * @return clause de l'ensemble des documents accessibles dans le portail
     */
    public StringBuilder manageMentionsAndVisibilite(StringBuilder clause, DocumentModel userModel, NuxeoPrincipal principal, String portail){

        String mentions = null ;
        if(userModel != null){
            mentions = (String) userModel.getPropertyValue("mentions");
        }
        // Also stores the full group list in userGroups; the result becomes admGroupsUser, which
        // the Java filter reads later.
        admGroupsUser = getAdminAndUserGroups(principal, portail);

        //gestion des mentions, de la visibilité et du créateur du document
        if(!principal.isAnonymous() && userModel != null && !Strings.isNullOrEmpty(mentions) && !Strings.isNullOrEmpty(portail)){
            //L'utilisateur possède des mention
            try {
                // Reached only for a non-anonymous user who has a profile, non-empty mentions and
                // a non-empty portal.
                clause.append(" AND ((");
                clause.append(QueryHelper.getVisibiliteClause());
                clause.append(")");

                // Mentions are stored as comma-separated portal:mention pairs; token[0] is the
                // portal and token[1] the mention value.
                final String[] portalMentions = mentions.split(",");

                // Fills mentionsUser from the same pairs, for use by the later Java filter.
                extractClauseMentions(portalMentions, portail);

                for (String portalMention : portalMentions) {
                    String[] token = portalMention.split(":");
                    // This branch requires a non-empty portal, so only pairs for the current
                    // portal are added; e.g. 'P1:M1,P2:M2' with portal P1 adds OR (clc:mentions IN
                    // ('M1')).
                    if(portail != null && portail.equals(token[0]) || portail == null){
                        clause.append(" OR (clc:mentions IN ('" + NXQL.escapeStringInner(token[1]) + "'))");
                    }
                }
            } catch (PropertyException e){
                log.error("La mention n'est pas disponible dans le profil de l'utilisateur "+principal.getName());
            }
        }
        else {
            //L'utilisateur ne possède pas de mention
            clause.append(" AND ((");
            // Uses the same opening as the mentions branch, so the final closing parenthesis
            // balances in both cases.
            clause.append(QueryHelper.getVisibiliteClause());
            clause.append(")");
            if(log.isInfoEnabled()) log.info("L'utilisateur " + principal.getName() + " ne possède pas de mentions dans son profil");
        }

        //gestion des documents créés par l'utilisateur connecté
        clause.append(" OR (clc:mentions/* IS NULL AND clc:visibilite/* IS NULL)");
        // Portal-wide access is added only when the user belongs to the portal's _ADMINISTRATORS
        // or _USERS group.
        if(admGroupsUser.size() > 0){
            clause.append(" OR (clb:portail = '"+NXQL.escapeStringInner(String.valueOf(portail))+"')");
        }
        clause.append(" OR (dc:creator = '" + NXQL.escapeStringInner(principal.getName()) + "')");
        // Closes the outer parenthesis opened by ' AND ((', giving AND ((visibility) OR ... OR
        // (dc:creator = 'user')).
        clause.append(")");

        return clause ;
    }

    private boolean isPortailAdmin(NuxeoPrincipal principal, String portail) {

        boolean isAdminPortail = false ;
        final List<String> groups = principal.getGroups();
        for (String group : groups) {
            if (group.endsWith(ADM_SUFFIX) || group.endsWith(USERS_SUFFIX)) {
                isAdminPortail = true ;
                if(log.isInfoEnabled()){
                    log.info("L'utilisateur : "+ principal.getName() + " est ADMIN du portail " + portail);
                }
                break ;
            }
        }

        if(log.isInfoEnabled() && !isAdminPortail){
            log.info("L'utilisateur : "+ principal.getName() + " n'est pas ADMIN du portail " + portail);
        }

        return isAdminPortail ;
    }

    /**
     * Keeps only exact portal+suffix names: with portal P1 and groups [P1_USERS,
     * P2_ADMINISTRATORS, staff], the result is [P1_USERS].
     */
    private List<String> getAdminAndUserGroups(NuxeoPrincipal principal, String portail){

        List<String> admGroups = Lists.newArrayList();

        userGroups = principal.getGroups();
        //Verification des groupes fonctionnels
        for (String group : userGroups) {
            if (group.equals(portail+ADM_SUFFIX) || group.equals(portail+USERS_SUFFIX)) {
                admGroups.add(group) ;
            }
        }
        if(log.isInfoEnabled()){
            log.info("Groupes ADM et USER de l'utilisateur : "+ principal.getName() + " " + admGroups);
        }
        return admGroups ;
    }

    /**
     * Adds the mention part of each portal:mention pair whose portal equals portail; nothing is
     * added when portail is null, and duplicates are kept.
     */
    public void extractClauseMentions(String[] portalMentions, String portail){
        for (String portalMention : portalMentions) {
            String[] token = portalMention.split(":");
            if(portail != null && portail.equals(token[0])){
                mentionsUser.add(token[1]) ;
            }
        }
    }

    /**
     * Returns a new list of the kept documents; an empty input gives an empty list. Only
     * DocNumerique documents are checked, and every other type is kept.
     */
    private DocumentModelList postTreatmentDocuments(DocumentModelList docChilds) {

        DocumentModelList docChildsFiltered = new DocumentModelListImpl() ;
        // Set in every branch for each document, so a value from the previous document never
        // carries over.
        boolean keepDocument = false ;
        if(!docChilds.isEmpty()) {
            if(log.isInfoEnabled()) log.info("Post traitement des documents de résultat de la recherche");
            List<String> visibilites;
            List<String> mentions;
            String portail ;

            for (DocumentModel doc : docChilds) {
                if("DocNumerique".equals(doc.getType())) {
                    if(doc.hasSchema("cladecommon")){
                        String[] visibilitesArray = (String[]) doc.getPropertyValue("clc:visibilite");
                        visibilites = visibilitesArray != null ? Arrays.asList(visibilitesArray) : Lists.<String>newArrayList();
                        String[] mentionsArray = (String[]) doc.getPropertyValue("clc:mentions");
                        // A missing mentions array stays null, which skips the mention check
                        // below.
                        mentions = mentionsArray != null ? Arrays.asList(mentionsArray) : null;
                    }
                    else {
                        // Without the cladecommon schema, visibility is empty and the mentions and
                        // portal are null, so only hasUserRole can keep the document.
                        visibilites = Lists.newArrayList();
                        mentions = null;
                    }
                    if(doc.hasSchema("cladecommon")){
                        portail = (String) doc.getPropertyValue("clb:portail") ;
                    }
                    else {
                        portail = null ;
                    }
                    //- Si la visibilité est à "Public" ou "Droit d'en connaitre", on conserve
                    if(visibilites.contains("Public") || visibilites.contains("Droit d'en connaitre")){
                        keepDocument = true ;
                        if(log.isInfoEnabled()) log.info("Conservation du document sur visibilité : "+visibilites);
                    }
                    // le mentions de l'utilisateur matche un mention du document
                    else if(mentions != null && userHasDocMention(mentions)){
                        keepDocument = true ;
                        if(log.isInfoEnabled()) log.info("Conservation du document sur mention : "+mentions);
                    }
                    //Si l'utilisateur possède un rôle ADM ou USER dans un groupe fonctionnel du portail et que le document appartient à ce portail, on conserve
                    else if(portail != null && isUserInFuncRole(portail)) {
                        keepDocument = true ;
                        if(log.isInfoEnabled()) log.info("Conservation du document sur groupe ADM ou USER fonctionnel sur le portail : "+portail);
                    }
                    //le rôle de l'utilisateur ou de ses groupes sur le document, on consereve
                    else if(hasUserRole(doc)){
                        keepDocument = true ;
                        if(log.isInfoEnabled()) log.info("Conservation du document sur rôle (Groupe ou Utilisateur)");
                    }
                    else {
                        keepDocument = false ;
                        if(log.isInfoEnabled()){
                            log.info("Non conservation du document : "+ doc.getTitle());
                        }
                    }
                }
                else {
                    if(log.isInfoEnabled()) log.info("Conservation du document de type : "+doc.getType());
                    keepDocument = true ;
                }

                if(keepDocument){
                    docChildsFiltered.add(doc);
                }

            }
        }

        return docChildsFiltered ;
    }

    /**
     * Scans the ACLs and their ACEs in stored order and stops at the first Everything, Read or
     * ReadWrite entry that names the principal or one of userGroups; if there is no such entry,
     * the result is false.
     */
    private boolean hasUserRole(DocumentModel doc) {

        ACL[] aclsDoc = doc.getACP().getACLs() ;
        List<String> groups = userModel != null ? (List<String>) userModel.getPropertyValue("groups") : null;
        //Groupe de l'utilisateur avec droit sur le document
        for (ACL acl : aclsDoc) {
            ACE[] aces = acl.getACEs() ;
            log.info("ACL : "+acl.getName());

            for (ACE ace : aces) {
                log.info("ACE "+ace.getUsername()+ " : "+ace.getPermission());
                String userName = ace.getUsername() ;
                String permission = ace.getPermission() ;
                // Example: a granted Read ACE for P1_USERS, checked for a member of P1_USERS,
                // returns true; the same ACE denied returns false without looking further.
                if((permission.equals("Everything") || permission.equals("Read") || permission.equals("ReadWrite")) && (userName.equals(principal.getName()) || userGroups.contains(userName))) {
                    // The first entry naming the user or one of the user's groups decides: a denial refuses the right
                    if(!ace.isGranted()){
                        return false;
                    }
                    if(log.isInfoEnabled()){
                        log.info("L'utilisateur "+principal.getName()+" possède le droit " + permission + " sur le document "+doc.getTitle()+"["+userName+"]");
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * admGroupsUser only holds groups for the container's portal, so a document belonging to
     * another portal never matches here.
     */
    private boolean isUserInFuncRole(String portail) {
        if(admGroupsUser.contains(portail + USERS_SUFFIX) || admGroupsUser.contains(portail + ADM_SUFFIX)){
            return true ;
        }
        return  false ;
    }

    /**
     * True when at least one document mention is also in mentionsUser; e.g. document mentions [M1,
     * M3] and user mentions [M1] match on M1.
     */
    private boolean userHasDocMention(List<String> mentionsDoc) {
        Set<String> result = mentionsDoc.stream().distinct().filter(mentionsUser::contains)
                .collect(Collectors.toSet());
        if(log.isInfoEnabled()){
            log.info("Match des mentions de l'utilisateur avec celui du document : " + result);
        }
        if (result.size()>0) return true;
        return false ;
    }

}
