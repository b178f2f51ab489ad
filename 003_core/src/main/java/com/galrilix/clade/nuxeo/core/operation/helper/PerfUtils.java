/*
 * Times a method by pairing startMethod, which logs the start instant and returns it, with
 * endMethod, which logs the end instant and the elapsed milliseconds. The caller keeps the
 * returned Date and passes it back to endMethod.
 */
package com.galrilix.clade.nuxeo.core.operation.helper;

import com.galrilix.clade.nuxeo.exception.NuxeoCladeException;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PerfUtils {

	private static final Log log = LogFactory.getLog(PerfUtils.class);

	/**
	 * Constructeur
	 * 
	 * @throws NuxeoCladeException
	 */
	private PerfUtils() throws NuxeoCladeException {
		throw new NuxeoCladeException("Must not be instanciated!");
	}

	public static Date startMethod(String methodName) {

		Date start = new Date();

		if (log.isInfoEnabled()) {
			SimpleDateFormat fmt = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");

			log.info("Début de la méthode " + methodName + " : " + fmt.format(start));
		}

		return start;
	}

	public static void endMethod(String methodName, Date startDate) {

		Date endDate = new Date();

		if (log.isInfoEnabled()) {
			SimpleDateFormat fmt = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
			// Timestamps show only whole seconds, but the duration is the difference in epoch
			// milliseconds: a start at 10:00:00.000 and an end at 10:00:01.250 give 1250 ms.
			log.info("Fin de la méthode " + methodName + " : " + fmt.format(endDate) + " durée : " + (endDate.getTime() - startDate.getTime()) + " ms");
		}
	}
}
