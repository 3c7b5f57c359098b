/*
 * A multi-pane picture plane whose region and data panes all share one data width and are shown
 * through a zoom converter. The original panes are kept in regions, datas and order_save in the
 * order they were added. update rebuilds the zoomed copies when forced, when the converter is out
 * of date, or when panes were added since the last rebuild. It then shows the copies through the
 * parent and reapplies hidden flags by position. Serialization writes the panes currently shown,
 * and init rebuilds panes from XML and then updates.
 */
package lmu.utils.plotting;

import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JInternalFrame;

import lmu.utils.DataAggregator;
import lmu.utils.LogConfig;
import lmu.utils.Logger;
import lmu.utils.XMLUtils;

import org.jdom.Element;

public class AbstractZoomedMultiPicPlane extends AbstractMultiPicPlane
implements     ZoomedMultiPicPlane
{
    Logger log = LogConfig.getLogger();
    /**
     * Every added pane must have exactly this width, or adding it throws.
     */
    int data_width = 0;
    /**
     * The width after zooming, -1 until the first rebuild.
     */
    int zoomed_data_width = -1;
    /**
     * A null converter makes the plane show the original panes without zooming.
     */
    ZoomedCoordinateConverter zoom_converter = null;
    
    Vector<RegionPicturePane>  regions = new Vector<>();
    Vector<DataPicturePane>        datas = new Vector<>();
    /**
     * The original panes of both kinds in the order they were added. Hidden flags and
     * serialization index into this order.
     */
    Vector<HeaderedPicturePane> order_save = new Vector<>();
    
    /**
     * The aggregation type given to each zoomed data copy.
     */
    DataAggregator.TYPE default_aggreg_type = DataAggregator.TYPE.MAX;

    
    public AbstractZoomedMultiPicPlane(
            JInternalFrame inner_frame, 
            JFrame outer_frame,
            int data_width
    ){
        super(outer_frame, inner_frame);
        this.data_width = data_width;
        this.setZoomedConverter(new ZoomedCoordinateConverter(data_width));
    }
    
    Vector<RegionPicturePane>  zoomed_regions = new Vector<>();
    Vector<DataPicturePane>        zoomed_datas = new Vector<>();

    
    @Override
    public void reset(int data_width){
        super.clear();
        // All panes go, and panes added afterwards must match the new width.
        regions.clear();
        datas.clear();
        order_save.clear();
        zoomed_regions.clear();
        zoomed_datas.clear();
        this.data_width=data_width;
        // A null converter stays null, so the plane stays unzoomed after a reset.
        if(zoom_converter!=null) setZoomedConverter(new ZoomedCoordinateConverter(data_width));
    }

    @Override
    public void setZoomedConverter(ZoomedCoordinateConverter zoom_converter){
        this.zoom_converter = zoom_converter;
    }  
    
    Vector<HeaderedPicturePane> getCurrentInfos(){
        // Without a converter, the live original list is returned as it is.
        if(zoom_converter==null) return order_save;
        Vector<HeaderedPicturePane> rv = new Vector<>();
        outer:
        for(int idx = 0;idx<order_save.size();idx++){
            // Matching is by identity and index: zoomed_regions.get(i) is the zoomed copy of
            // regions.get(i). Panes in neither regions nor datas are left out. A pane added since
            // the last rebuild has no zoomed copy yet and stands for itself.
            HeaderedPicturePane hpp = order_save.get(idx);
            for(int i = 0;i<regions.size();i++){
                if(hpp==regions.get(i)){
                    rv.add(i<zoomed_regions.size()?zoomed_regions.get(i):hpp);
                    continue outer;
                }
            }
            for(int i = 0;i<datas.size();i++){
                if(hpp==datas.get(i)){
                    rv.add(i<zoomed_datas.size()?zoomed_datas.get(i):hpp);
                    continue outer;
                }
            }
        }
        return rv;
    }
    
    @Override
    public void update(){
        update(false);
    }   
      
    @Override
    public void update(boolean force){
        // Panes added since the last rebuild need their zoomed copies, too.
        boolean in_step = zoomed_regions.size()==regions.size() && zoomed_datas.size()==datas.size();
        if(!force&&(zoom_converter==null||(zoom_converter.isUp2Date()&&in_step))){
            super.update();
            return;
        }
        if(zoom_converter!=null) zoom_converter.update();        
        // Taken before super.clear() so the flags can be reapplied by position once the panes are
        // added again.
        Vector<Boolean> hiddens = new Vector<>();
        hiddens.addAll(hidden);
        
        super.clear();
        zoomed_regions.clear();
        zoomed_datas.clear();
        zoomed_data_width=zoom_converter==null?
                          data_width:zoom_converter.getZoomedLength();

        log.debug("update zooming..."+
                "in length: %d zoomed lenght: %d\n", 
                data_width, zoomed_data_width
        );
                                      
        // Copies are built in the same order as the originals, which keeps the index matching in
        // getCurrentInfos correct.
        for(RegionPicturePane rpp : regions)
        zoomed_regions.add(new RegionPicturePane(rpp, zoom_converter));
        
        for(DataPicturePane dpp : datas){
            System.out.printf("add zoom conv to data: %s\n",
                    zoomed_data_width);
            zoomed_datas.add(new DataPicturePane(dpp, zoom_converter, 
                    default_aggreg_type));
        }
        
        // Each copy is updated before it is added for display.
        for(RegionPicturePane rpp : zoomed_regions){
            rpp.update();
            log.debug("updated : "+rpp.name+" dim: "+rpp.getPictureDimension());
        }
        for(DataPicturePane dpp : zoomed_datas){
            dpp.update();
        }
                
        int missing = zoomed_regions.size()+zoomed_datas.size();

        // getCurrentInfos yields zoomed panes in the original add order, so hiddens.get(idx)
        // reapplies each hidden flag by position. They are shown through super.addInfo, so
        // order_save keeps only the originals.
        Vector<HeaderedPicturePane> vhpp = new Vector<>(getCurrentInfos());
        for(int idx=0;idx<vhpp.size();idx++){
            HeaderedPicturePane hpp = vhpp.get(idx);
            super.addInfo(hpp);
            if(hiddens.get(idx)) setHidden(hpp, true);
            
        }
        super.update();
    }
 
    /**
     * The pane is recorded in order_save and regions. It is shown unzoomed until the next rebuild.
     */
    @Override
    public RegionPicturePane addRegionPane(RegionPicturePane rp){
        if(rp.getDataWidth()!=data_width)throw new RuntimeException(
                "invalid length of region plane, expected "+data_width+
                " got "+rp.getDataWidth()
        );
        addInfo(rp);                            
        regions.add(rp);
        return rp;
    }

    @Override
    public RegionPicturePane createRegionPane(String name){
        return createRegionPane(name,null);
    }
    
    @Override
    public RegionPicturePane createRegionPane(String name, Object o){
        return addRegionPane(new RegionPicturePane(name, data_width, o));
    }
           
    @Override
    public DataPicturePane createDataPane(String name){
        return createDataPane(name, null);
    }
            
    @Override
    public DataPicturePane addDataPane(DataPicturePane dp){
        if(dp.getDataWidth()!=data_width)throw new RuntimeException(
                "invalid length of data plane, expected "+data_width+
                " got "+dp.getDataWidth()
        );
        addInfo(dp);
        datas.add(dp);
        return dp;
    }
    
    @Override
    public DataPicturePane createDataPane(String name, Object o){
        // A data pane is built at the plane's own width, so the width check in addDataPane always
        // passes here.
        DataPicturePane dp_new = new DataPicturePane(name, data_width); 
        dp_new.setObject(o);
        return addDataPane(dp_new);
    }

    
    @Override
    public void addInfo(HeaderedPicturePane pp){
        order_save.add(pp);
        super.addInfo(pp);
    }
    
    @Override
    public Element getSerializedXML(){
        Element root = new Element("frame");
        // Writes the zoomed width when a converter exists, otherwise the raw width.
        root.setAttribute("width", "" + (
                zoom_converter==null?data_width:zoomed_data_width
        ));

        int idx = 0;
        for(HeaderedPicturePane obh : getCurrentInfos()){
            // idx advances for hidden panes too, so it stays aligned with the hidden flags.
            if(hidden.get(idx++)) continue;
            if(obh instanceof RegionPicturePane) 
                root.addContent(((RegionPicturePane) obh).getSerializedXML());
            if(obh instanceof DataPicturePane)
                root.addContent(((DataPicturePane) obh).getSerializedXML());
        }

        return root;
    }
    
    @Override
    public void init(Element root){
        // Sets the width before any panes are read in.
        int width = XMLUtils.getIntAttrib(root, "width", null);
        this.data_width = width;    
        
        for(Element e : XMLUtils.getChildren(root)){
            if(e.getName().equals("regionpane")){
                RegionPicturePane rpp = new RegionPicturePane(e);
                addInfo(rpp);
                this.regions.add(rpp);
                continue;
            }
            if(e.getName().equals("datapane")){
                DataPicturePane dpp = new DataPicturePane(e);
                addInfo(dpp);
                this.datas.add(dpp);
                continue;
            }
            log.warn("unknown elem: "+e.getName());
        }

        // The panes read from XML have no zoomed copies yet, so this call rebuilds them.
        update();
    }
    
    @Override
    public ZoomedCoordinateConverter getZoomedConverter(){
        return zoom_converter;
    }
}
