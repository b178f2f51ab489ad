package com.galrilix.clade.nuxeo.search.operation;

import org.junit.Before;

import com.galrilix.clade.nuxeo.test.CladeTestCase;

/**
 * /clade/esp1 (portal P1): pub (Public), res (restricted), dos/sub (Public), dos/nb/na and the ExplBib
 * e1, e2, e3 (cotes A100, A200, B300); /clade/esp2 (portal P2, inheritance blocked): men (restricted,
 * mention M1) and own (no visibility nor mention, Read for G_LECT). Everything created by Administrator.
 */
public abstract class SearchTestCase extends CladeTestCase {

	@Before
	public void tree() {
		create("/", "Domain", "clade");
		create("/clade", "EspaceCapi", "esp1", "dos:titre", "Espace P1", "clb:portail", "P1");
		blockInheritance(create("/clade", "EspaceCapi", "esp2", "dos:titre", "Espace P2", "clb:portail", "P2"));
		docNum("/clade/esp1", "pub", "Rapport public", "Public");
		docNum("/clade/esp1", "res", "Note restreinte", "Restreint");
		create("/clade/esp1", "Dossier", "dos", "dos:titre", "Dossier");
		docNum("/clade/esp1/dos", "sub", "Rapport annexe", "Public");
		create("/clade/esp1/dos", "NoticeBib", "nb", "clc:titre", "Notice");
		create("/clade/esp1/dos/nb", "NoticeAut", "na", "clc:titre", "Autorite");
		for (String cote : new String[] { "A100", "A200", "B300" }) {
			create("/clade/esp1/dos/nb", "ExplBib", "e" + cote, "clx:vk", cote);
		}
		create("/clade/esp2", "DocNumerique", "men", "clc:titre", "Rapport mention", "clc:visibilite",
				new String[] { "Restreint" }, "clc:mentions", new String[] { "M1" });
		grant(create("/clade/esp2", "DocNumerique", "own", "clc:titre", "Rapport P2"), "Read", "G_LECT");
	}

	private void docNum(String parent, String name, String titre, String visibilite) {
		create(parent, "DocNumerique", name, "clc:titre", titre, "clc:visibilite", new String[] { visibilite });
	}

}
