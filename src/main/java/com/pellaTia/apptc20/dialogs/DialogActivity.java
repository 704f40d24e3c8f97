/*
 * Hosts, in a dialog-sized window, the container fragment for one exhibitor's program and
 * relations. onCreate sizes the window and hands the launching intent's extras to a
 * ProgrammaRelazioneContainerFragment. Before committing that fragment, it adds floor-plan,
 * coordinate and contact data to the same extras, looked up in the "Sale" section of the parser
 * shared by SinotticoFragment. Fragments chosen later through onFragmentItemSelected stack on top,
 * and onBackPressed decides whether Back pops them or closes the activity.
 */
package com.pellaTia.apptc20.dialogs;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Window;

import com.pellaTia.androidAppUtils.OnRowSelectedListener;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.fragments.ProgrammaRelazioneContainerFragment;
import com.pellaTia.apptc20.programmaNuovo.SessioneDettaglioFragment;
import com.pellaTia.apptc20.sinottico.SinotticoFragment;
import com.pellaTia.apptc20.xml.WauXMLDomParser;

import java.io.IOException;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class DialogActivity extends Activity implements OnRowSelectedListener{

	private WauXMLDomParser domParser;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Reads the parser shared through a static field of SinotticoFragment, so that fragment
		// must have loaded it before this activity starts; getSaleParser depends on it.
		domParser=SinotticoFragment.parserPubblico;		
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.empty_layout);
		DisplayMetrics display=new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(display);
		// The first setLayout argument is the window width: the full screen width, cut to 70% when
		// the deviceName resource contains "IPAD", so 1024 px becomes 716. The -1 passed as the
		// second argument is MATCH_PARENT for the height.
		float	dialogHeight=display.widthPixels;
		if(getResources().getString(R.string.deviceName).contains("IPAD"))
		     dialogHeight=(float) (dialogHeight*0.7);
		float 	dialogWidth=-1;
		getWindow().setLayout((int)dialogHeight,(int)dialogWidth);
		
		
		ProgrammaRelazioneContainerFragment newFrag=new ProgrammaRelazioneContainerFragment();
		Bundle extras=getIntent().getExtras();
		newFrag.setArguments(extras);
		newFrag.setDomParser(domParser);
		String idEspositore=extras.getString("idEspositore");
			NodeList schedeList=null;
			// A parse failure is only printed, leaving schedeList null, and the fragment is still
			// shown with null schede.
			try {
				schedeList=aggiungiExtraPlanimetria(extras, idEspositore);
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			} catch (SAXException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			newFrag.setSchedeList(schedeList);
		// The first fragment is not put on the back stack, so Back from it ends the activity.
		getFragmentManager().beginTransaction().replace(R.id.contain,newFrag).commit();
	}
	

	@Override
	public void onFragmentItemSelected(Fragment frag, Integer idItem) {
		// Each selected fragment replaces the current one and is pushed on the back stack under
		// its class name, so Back returns to the previous screen.
		getFragmentManager().beginTransaction().replace(R.id.contain, frag)
				.addToBackStack(frag.getClass().getName()).commit();
	}
	
	/**
	 * Adds the exhibitor's floor plan data to the extras.
	 * @return NodeList lista schede
	 */
	private NodeList aggiungiExtraPlanimetria(Bundle extras, String idEspositore) throws ParserConfigurationException, SAXException, IOException {
		// Finds the exhibitor by id among the Sale nodes; if none matches, the extras are left
		// untouched and null is returned.
		WauXMLDomParser parser = getSaleParser();
		Node espositore = parser.getItem(idEspositore);
		NodeList schedeList=null;
		if (espositore != null) {
			schedeList = parser.getChildWithName(espositore, "Schede").getChildNodes();
			Node planimNode = parser.getChildWithName(espositore, "Planimetria");
			if(planimNode!=null){
				Node planimIdNode = parser.getChildWithName(planimNode, "_ID_PLANIMETRIA");
				if(planimIdNode!=null){
					String planimetria = planimIdNode.getTextContent();
					extras.putString("planimetria", planimetria);
				}
			}
			
			String centerX = parser.getChildWithName(espositore, "_COORDINATAX").getTextContent();
			String centerY = parser.getChildWithName(espositore, "_COORDINATAY").getTextContent();
			// With at most one scheda, its description and external-links text are copied into the
			// extras so the plan view can show them directly.
			if (schedeList.getLength() <= 1) {
				Node descrizioneNode = parser.getChildWithName(schedeList.item(0), "_DESCRIZIONE");
				if(descrizioneNode!=null){
					String desc = descrizioneNode.getTextContent();
					extras.putString("plan_descrizione", desc);				
				}
				Node fNode = parser.getChildWithName(schedeList.item(0),"_F_LINK_ESTERNI_DESCRIZIONE");				
				if(fNode!=null){
					String fString=fNode.getTextContent();
					extras.putString("plan_fLinkEsterni", fString);				
			
			}}
			NodeList datiPlan = parser.getChildWithName(espositore, "Planimetria").getChildNodes();
			// plan_URL comes from the URL child of the Planimetria node; any failure here is
			// passed to handleException and the remaining keys are still written.
			try {
				WauXMLDomParser planParser=new WauXMLDomParser(datiPlan,null, null, null);
				extras.putString("plan_URL", planParser.getDirectChild("URL").getTextContent());			
			} catch (Exception e) {
				ContainerActivity.handleException(e);			
			}		
			
			extras.putString("plan_centerX", centerX);
			extras.putString("plan_centerY", centerY);
			extras.putString("plan_titolo", parser.getChildWithName(espositore, "_TITOLO").getTextContent());
			
			// plan_campi holds label/value pairs in display order; a missing child yields an empty
			// value, so a missing _FAX node gives {"Fax", ""}.
			ArrayList<String[]> map=new ArrayList<String[]>();
			map.add(new String[]{"Titolo",parser.getChildWithName(espositore, "_TITOLO")==null?"":parser.getChildWithName(espositore, "_TITOLO").getTextContent()});
			map.add(new String[]{"Descrizione",parser.getChildWithName(espositore, "_V_DESCRIZIONE")==null?"":parser.getChildWithName(espositore, "_V_DESCRIZIONE").getTextContent()});
			map.add(new String[]{"Stand",parser.getChildWithName(espositore, "_PADIGLIONE")==null?"":parser.getChildWithName(espositore, "_PADIGLIONE").getTextContent()});
			map.add(new String[]{"Web",parser.getChildWithName(espositore, "_WEB")==null?"":parser.getChildWithName(espositore, "_WEB").getTextContent()});
			map.add(new String[]{"Email",parser.getChildWithName(espositore, "_EMAIL")==null?"":parser.getChildWithName(espositore, "_EMAIL").getTextContent()});
			map.add(new String[]{"Telefono",parser.getChildWithName(espositore, "_TELEFONO")==null?"":parser.getChildWithName(espositore, "_TELEFONO").getTextContent()});
			map.add(new String[]{"Fax",parser.getChildWithName(espositore, "_FAX")==null?"":parser.getChildWithName(espositore, "_FAX").getTextContent()});
			map.add(new String[]{"Contatto",parser.getChildWithName(espositore, "_CONTATTO")==null?"":parser.getChildWithName(espositore, "_CONTATTO").getTextContent()});
			extras.putSerializable("plan_campi", map);
			extras.putString("idEspositore", idEspositore);
		}
		return schedeList;
	}
	private WauXMLDomParser saleParser;

	private WauXMLDomParser getSaleParser() throws ParserConfigurationException, SAXException, IOException {
		Node father = domParser.getTagWithName("Sale");
		NodeList sessioni = father.getChildNodes();
		// Only the first call builds the parser from the children of the "Sale" tag; later calls
		// return the cached one even though the tag is looked up again.
		if (saleParser == null) {
			saleParser = new WauXMLDomParser(sessioni, null, null, null);
		}
		return saleParser;
	}
	
	@Override
public void onBackPressed() {
		// When the detail fragment is on top, Back closes the whole dialog activity instead of
		// popping back to the previous fragment.
		if(getFragmentManager().findFragmentById(R.id.contain).getClass().equals(SessioneDettaglioFragment.class)){
			finish();
		}else
	super.onBackPressed();
}
}
