/*
 * Returns as JSON the generic types that TypeUtils finds for the optional "typeName" and "portal"
 * filters. It uses the injected session or one opened on the repository named by "repo", which
 * defaults to "default".
 */
package com.galrilix.clade.nuxeo.core.operation;

import com.galrilix.clade.nuxeo.core.operation.helper.DocUtils;
import com.galrilix.clade.nuxeo.core.operation.helper.TypeUtils;

import javax.ws.rs.core.Context;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.nuxeo.ecm.automation.core.annotations.Operation;
import org.nuxeo.ecm.automation.core.annotations.OperationMethod;
import org.nuxeo.ecm.automation.core.annotations.Param;
import org.nuxeo.ecm.core.api.Blob;
import org.nuxeo.ecm.core.api.Blobs;
import org.nuxeo.ecm.core.api.CoreInstance;
import org.nuxeo.ecm.core.api.CoreSession;
import org.nuxeo.ecm.core.api.DocumentModelList;

/**
 * Get the generic types of the given repository.
 */
@Operation(id=GetGenericType.ID, category="DGA_CLADE", label="get generic type", description="returns the list of generic types")
public class GetGenericType {

	public static final String ID = "DGA_CLADE.GetGenericType";

	private static final Log log = LogFactory.getLog(GetGenericType.class);

	@Context
	protected CoreSession session;

	@Param(name = "typeName", required = false)
	protected String typeName;

	@Param(name = "portal", required = false)
	protected String portal;

	@Param(name = "repo", required = false)
	protected String repository = "default";

	@OperationMethod
	public Blob run() {

		// Only a session opened here is closed here
		boolean openedHere = false;
		if (session == null){
			session = CoreInstance.openCoreSession(repository);
			openedHere = true;
		}

		try {
			
			// A null "typeName" or "portal" is passed through unchanged; how each one filters is
			// left to TypeUtils.
			DocumentModelList listTypes = TypeUtils.getGenericType(session, typeName, portal);
			if(log.isInfoEnabled()){
				log.info("Récupération des types génériques : " + listTypes);
			}

			return Blobs.createBlob(DocUtils.getGenericTypeJSON(listTypes, session), "application/json");
		} finally {
			// A locally opened session is closed even when TypeUtils or the JSON building throws;
			// in that case no error blob is built and the exception propagates to the caller.
			if(openedHere){
				session.close();
			}
		}
	}
}
