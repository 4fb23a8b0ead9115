// Stand-in for Minecraft's Blocks: the vanilla blocks the addon places or checks, each registered in BuiltInRegistries.BLOCK.
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.state.BlockBehaviour.Properties;
import net.minecraft.world.level.material.Fluids;

public final class Blocks {
    private Blocks() {}

    private static <T extends Block> T register(String id, T block) { return Registry.register(BuiltInRegistries.BLOCK, id, block); }
    /**
     * Every block built on this gets hardness 1.5 and resistance 6; in Minecraft many differ, such
     * as obsidian at 50 and 1200, the deepslate blocks at 3.5, cobblestone at 2 and quartz block
     * at 0.8.
     */
    private static Properties stone() { return Properties.of().strength(1.5F, 6.0F).requiresCorrectToolForDrops(); }
    private static Properties wood() { return Properties.of().strength(2.0F, 3.0F).ignitedByLava(); }
    /**
     * Hardness is 0.3 for all of these, while in Minecraft crying obsidian has 50 and 1200, magma
     * block 0.5 and the end rod breaks instantly.
     */
    private static Properties lit(int level) { return Properties.of().strength(0.3F).lightLevel(s -> level); }

    public static final AirBlock AIR = register("air", new AirBlock(Properties.of().air()));
    public static final Block POLISHED_BLACKSTONE_BRICKS = register("polished_blackstone_bricks", new Block(stone()));
    public static final Block POLISHED_BLACKSTONE = register("polished_blackstone", new Block(stone()));
    public static final Block DEEPSLATE_TILES = register("deepslate_tiles", new Block(stone()));
    public static final Block QUARTZ_BRICKS = register("quartz_bricks", new Block(stone()));
    public static final Block CHISELED_QUARTZ_BLOCK = register("chiseled_quartz_block", new Block(stone()));
    public static final Block CHISELED_POLISHED_BLACKSTONE = register("chiseled_polished_blackstone", new Block(stone()));
    public static final Block DEEPSLATE_BRICKS = register("deepslate_bricks", new Block(stone()));
    public static final Block STONE_BRICKS = register("stone_bricks", new Block(stone()));
    public static final Block SMOOTH_QUARTZ = register("smooth_quartz", new Block(stone()));
    public static final Block POLISHED_DEEPSLATE = register("polished_deepslate", new Block(stone()));
    public static final Block GILDED_BLACKSTONE = register("gilded_blackstone", new Block(stone()));
    public static final Block BLACKSTONE = register("blackstone", new Block(stone()));
    public static final Block STONE = register("stone", new Block(stone()));
    public static final Block RED_NETHER_BRICKS = register("red_nether_bricks", new Block(stone()));
    public static final Block QUARTZ_BLOCK = register("quartz_block", new Block(stone()));
    public static final Block POLISHED_ANDESITE = register("polished_andesite", new Block(stone()));
    public static final Block OBSIDIAN = register("obsidian", new Block(stone()));
    public static final Block MOSSY_STONE_BRICKS = register("mossy_stone_bricks", new Block(stone()));
    public static final Block COBBLESTONE = register("cobblestone", new Block(stone()));
    public static final Block COBBLED_DEEPSLATE = register("cobbled_deepslate", new Block(stone()));
    public static final Block CHISELED_STONE_BRICKS = register("chiseled_stone_bricks", new Block(stone()));
    public static final Block CHISELED_DEEPSLATE = register("chiseled_deepslate", new Block(stone()));
    public static final Block AMETHYST_BLOCK = register("amethyst_block", new Block(stone()));
    /**
     * A plain block here, without the snowy property Minecraft's grass block has.
     */
    public static final Block GRASS_BLOCK = register("grass_block", new Block(Properties.of().strength(0.5F)));
    public static final Block DIRT = register("dirt", new Block(Properties.of().strength(0.5F)));
    public static final Block DIRT_PATH = register("dirt_path", new Block(Properties.of().strength(0.5F)));
    public static final Block SOUL_SAND = register("soul_sand", new Block(Properties.of().strength(0.5F)));
    public static final Block SOUL_SOIL = register("soul_soil", new Block(Properties.of().strength(0.5F)));
    public static final Block PURPLE_STAINED_GLASS = register("purple_stained_glass", new Block(Properties.of().strength(0.5F)));
    public static final Block MAGENTA_STAINED_GLASS = register("magenta_stained_glass", new Block(Properties.of().strength(0.5F)));
    public static final Block SPRUCE_PLANKS = register("spruce_planks", new Block(wood()));
    public static final Block BIRCH_PLANKS = register("birch_planks", new Block(wood()));
    public static final Block MANGROVE_PLANKS = register("mangrove_planks", new Block(wood()));
    public static final Block DARK_OAK_PLANKS = register("dark_oak_planks", new Block(wood()));
    /**
     * Crafting table, barrel and lectern have hardness 2.5 in Minecraft, and the barrel and
     * lectern there carry facing and other state properties that these plain blocks lack.
     */
    public static final Block CRAFTING_TABLE = register("crafting_table", new Block(wood()));
    public static final Block BARREL = register("barrel", new Block(wood()));
    public static final Block LECTERN = register("lectern", new Block(wood()));
    public static final Block SEA_LANTERN = register("sea_lantern", new Block(lit(15)));
    public static final Block MAGMA_BLOCK = register("magma_block", new Block(lit(3)));
    public static final Block CRYING_OBSIDIAN = register("crying_obsidian", new Block(lit(10)));
    /**
     * Minecraft's end rod faces a direction; this one has no state properties.
     */
    public static final Block END_ROD = register("end_rod", new Block(lit(14)));
    public static final Block LIGHT = register("light", new Block(Properties.of().strength(-1.0F, 3600000.8F).noCollission().replaceable().lightLevel(s -> 15)));
    public static final Block BARRIER = register("barrier", new Block(Properties.of().strength(-1.0F, 3600000.0F)));
    public static final BaseFireBlock FIRE = register("fire", new BaseFireBlock(Properties.of().noCollission().replaceable().instabreak().lightLevel(s -> 15)));
    public static final BaseFireBlock SOUL_FIRE = register("soul_fire", new BaseFireBlock(Properties.of().noCollission().replaceable().instabreak().lightLevel(s -> 10)));
    public static final LiquidBlock WATER = register("water", new LiquidBlock(Fluids.WATER, Properties.of().noCollission().replaceable().strength(100.0F)));
    public static final LiquidBlock LAVA = register("lava", new LiquidBlock(Fluids.LAVA, Properties.of().noCollission().replaceable().strength(100.0F).lightLevel(s -> 15)));
    public static final LanternBlock LANTERN = register("lantern", new LanternBlock(Properties.of().strength(3.5F).requiresCorrectToolForDrops().lightLevel(s -> 15)));
    public static final LanternBlock SOUL_LANTERN = register("soul_lantern", new LanternBlock(Properties.of().strength(3.5F).requiresCorrectToolForDrops().lightLevel(s -> 10)));
    public static final SlabBlock DARK_OAK_SLAB = register("dark_oak_slab", new SlabBlock(wood()));
    public static final SlabBlock QUARTZ_SLAB = register("quartz_slab", new SlabBlock(stone()));
    public static final SlabBlock POLISHED_BLACKSTONE_SLAB = register("polished_blackstone_slab", new SlabBlock(stone()));
    public static final RotatedPillarBlock DARK_OAK_LOG = register("dark_oak_log", new RotatedPillarBlock(wood()));
    public static final RotatedPillarBlock SPRUCE_LOG = register("spruce_log", new RotatedPillarBlock(wood()));
    public static final RotatedPillarBlock CHERRY_LOG = register("cherry_log", new RotatedPillarBlock(wood()));
    public static final RotatedPillarBlock STRIPPED_MANGROVE_LOG = register("stripped_mangrove_log", new RotatedPillarBlock(wood()));
    public static final RotatedPillarBlock QUARTZ_PILLAR = register("quartz_pillar", new RotatedPillarBlock(stone()));
    public static final RotatedPillarBlock BASALT = register("basalt", new RotatedPillarBlock(stone()));
    public static final RotatedPillarBlock CHAIN = register("chain", new RotatedPillarBlock(Properties.of().strength(5.0F, 6.0F).requiresCorrectToolForDrops()));
    public static final LeavesBlock CHERRY_LEAVES = register("cherry_leaves", new LeavesBlock(Properties.of().strength(0.2F).ignitedByLava()));
    public static final FenceBlock DARK_OAK_FENCE = register("dark_oak_fence", new FenceBlock(wood()));
    public static final WallBlock STONE_BRICK_WALL = register("stone_brick_wall", new WallBlock(stone()));
    public static final IronBarsBlock GLASS_PANE = register("glass_pane", new IronBarsBlock(Properties.of().strength(0.3F)));
    public static final StairBlock DARK_OAK_STAIRS = register("dark_oak_stairs", new StairBlock(wood()));
    public static final CarpetBlock RED_CARPET = register("red_carpet", new CarpetBlock(Properties.of().strength(0.1F).ignitedByLava()));

    static {
        // Only cherry leaves join the leaves tag here; in Minecraft the tag comes from data and
        // lists every leaf block.
        BuiltInRegistries.BLOCK.addToTag(BlockTags.LEAVES, CHERRY_LEAVES);
    }
}
