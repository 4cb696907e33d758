/*
 * Lays out a chain's items as a vertical column of boxes and joins each pair of neighbours with a
 * connection element. Each connection carries the chain statistics for its tooltip.
 */
package com.sellaro.aperf.ui.EventChain;

import com.sellaro.aperf.util.ResultDescription2;
import com.geensys.swt.diagrams.Diagram;

import embedded.system.kernel.m2.Chain;
import embedded.system.kernel.m2.Triggable;

public class EventChainDiagram extends Diagram {

	private Chain model;
	private ResultDescription2.ChainStats chainStats;
	
	public EventChainDiagram (Chain model, ResultDescription2.ChainStats chainStats) {
		this.model = model;
		this.chainStats = chainStats;
	}
	
	@Override
	public Object getModel () {
		return model;
	}
	
	/** 
	 * Build the diagram elements.
	 */
	@Override
	public void build() {
		// Both lists are cleared first so a rebuild does not stack new elements on old ones. A
		// null model leaves the diagram empty.
		clearElements();
		clearOldElements();
		if (model != null) {
			float initPosY = 30;
			int index = 0;
			int size = model.getItems().size();
			for (Triggable item : model.getItems()) {

				float[] pos = { 50, initPosY, 100, 50 + initPosY };
				index++;
				addElement( new TriggableElement(item, pos));
				initPosY += 100;
				float px = 75;
				// index is already incremented here, so only the last item is skipped. For
				// example, 3 items give boxes at y 30, 130 and 230, and links at index 1 (80 to
				// 130) and index 2 (180 to 230), all centred at x 75.
				if(index != 0 && index !=  size) {
					float[] connectionPos = { px ,pos[3] ,px ,initPosY};
					addElement( new ConnectionElement(connectionPos,this.chainStats,index));
				}	
			}
		}
	}
}
