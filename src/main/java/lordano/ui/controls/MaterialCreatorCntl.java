/*
 * Holds an ordered list of chart pairs, each a labeled chart and the material chart shown in it,
 * addressed by ordinal; material series, legends and chart-type changes go to the pair at that
 * ordinal. Calls with an ordinal past the end are ignored.
 */
package lordano.ui.controls;

import java.util.ArrayList;

import lt.monarch.chart.legend.Legend;
import lt.monarch.chart.view.LabeledChart;

import lordano.core.Ellipsometry.Material;
import lordano.utils.chart.Material2DChart;
import lordano.utils.table.MaterialTableModel;

public class MaterialCreatorCntl
{
	class Entry
	{
		protected LabeledChart chart;
		protected Material2DChart material2DChart;
		
		protected Entry(LabeledChart chart, Material2DChart material2DChart)
		{
			this.chart = chart;
			this.material2DChart = material2DChart;
		}
	}
	
	private ArrayList entries;
	
	
	public MaterialCreatorCntl()
	{
		entries = new ArrayList(1);
	}
	
	
	/**
	 * An ordinal at or past the end appends, so ordinal 5 with one entry lands at index 1; a
	 * smaller ordinal inserts and shifts later entries up rather than replacing one.
	 */
	public void setEntry(LabeledChart chart, Material2DChart material2DChart, int ordinal)
	{
		if (ordinal >= entries.size())
			entries.add(new Entry(chart, material2DChart));
		else
			entries.add(ordinal, new Entry(chart, material2DChart));
	}
	
	
	public void addSeries(Material selectedMaterial, int ordinal)
	{
		if (ordinal >= entries.size())
			return;
		
		Entry entry = (Entry)entries.get(ordinal);
		
		entry.material2DChart.addSeries(new MaterialTableModel(selectedMaterial));
	  // drawing a legend for the created chart
	  Legend my_legend= new Legend(entry.material2DChart.getChart());
	  my_legend.setMaxColumns(10); // Maximum of 10 legend items per line
	  entry.chart.setBottomView(my_legend);
	}
	
	
	public void changeChartType(int ordinal, int type)
	{
		if (ordinal >= entries.size())
			return;
		
		Entry entry = (Entry)entries.get(ordinal);
		
		// Skips setType when the chart already has the requested type.
		if (entry.material2DChart.getType() == type)
			return;
		
		entry.material2DChart.setType(type);
	}

	}
