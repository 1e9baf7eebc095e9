/*
 * Keeps one display item frame per chest shop in step with the stored shop records, and shows,
 * updates or removes each shop's hologram through the hologram manager. Each path computes the
 * frame spot as the block one step from the container along the shop's stored face (SOUTH when
 * missing or unparsable). It then adopts, refreshes, spawns or deletes the frames it finds there.
 * frameToShopId maps tracked frame UUIDs to shop ids; adopting or spawning a frame adds a key and
 * saves the UUID back through the data manager, and deleting a tracked frame drops its key. Some
 * work is handed to Sched.atShop for the shop's location, and restoreAll takes its own path when
 * Sched.FOLIA is set.
 */
package com.caldato.chestshop.manager;

import com.caldato.chestshop.ChestShop;
import com.caldato.chestshop.config.DataManager;
import com.caldato.chestshop.util.ItemUtil;
import com.caldato.chestshop.util.Sched;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.ItemFrame;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class ShopManager {

    private final ChestShop plugin;
    /**
     * Maps a frame entity UUID to its shop id. It is filled when a frame is adopted or spawned and
     * read by isShopFrame and getShopIdByFrame.
     */
    private final Map<UUID, Integer> frameToShopId = Sched.map();

    /** Frame-location distance threshold for matching. */
    private static final double FRAME_THRESHOLD = 0.6;

    /**
     * The 4 horizontal directions around a container; the non-target ones are temporarily
     * blocked when forcing the frame onto the target face.
     */
    private static final BlockFace[] HORIZONTAL_FACES = {
            BlockFace.NORTH, BlockFace.SOUTH, BlockFace.EAST, BlockFace.WEST
    };

    public ShopManager(ChestShop plugin) {
        this.plugin = plugin;
    }

    /* -------------------------------------------------------------------- */
    /* Lifecycle                                                              */
    /* -------------------------------------------------------------------- */

    /**
     * Full restore, only for chunks that are already loaded.
     */
    public void restoreAll() {
        // When Sched.FOLIA is set, the duplicate sweep and the per-shop restore run inside
        // scheduled tasks instead of inline on this thread.
        if (Sched.FOLIA) {
            // Under Folia, defer frame ops to the owning region thread of each ChestShop location.
            restoreAllFolia();
            return;
        }
        boolean frameEnabled = plugin.getConfigManager().isFrameEnabled();
        // Frame mode deletes every frame at any spot that holds more than one. The restore loop
        // below then finds at most one frame there to adopt, or none and spawns a fresh one.
        if (frameEnabled) {
            // Frame mode: clean up duplicate frames only, then restore
            cleanupDuplicateFrames();
        } else {
            // Non-frame mode: remove all leftover item frames first
            removeAllFramesKeepShops();
        }
        int restored = 0;
        for (DataManager.ShopData shop : plugin.getDataManager().getAllShops()) {
            World world = Bukkit.getWorld(shop.getWorld());
            if (world == null) continue;
            // >> 4 turns a block coordinate into its chunk coordinate, rounding down for
            // negatives: x=-17 gives chunk -2 and x=31 gives chunk 1. Shops in unloaded chunks are
            // skipped.
            if (!world.isChunkLoaded(shop.getX() >> 4, shop.getZ() >> 4)) continue;
            restoreShop(shop);
            // The count covers only shops whose chunk was loaded, and that is the number reported
            // in the message.
            restored++;
        }
        plugin.sendMessage(plugin.getLanguageManager().getMessage("system.restored-shops", "count", String.valueOf(restored)));
    }

    /** Remove all item frames at each ChestShop location that has more than one. */
    private void cleanupDuplicateFrames() {
        int total = 0;
        for (DataManager.ShopData shop : plugin.getDataManager().getAllShops()) {
            World world = Bukkit.getWorld(shop.getWorld());
            if (world == null) continue;
            if (!world.isChunkLoaded(shop.getX() >> 4, shop.getZ() >> 4)) continue;
            total += cleanupDuplicateFramesOf(world, shop);
        }
        if (total > 0) {
            plugin.sendMessage("[ChestShop] Cleaned up " + total + " duplicate item frames");
        }
    }

    /**
     * When two or more frames share a shop's spot, all of them are deleted, including one that may
     * be correct, and the count is returned. With three frames it removes three and returns 3;
     * with one or none it leaves them and returns 0.
     */
    private int cleanupDuplicateFramesOf(World world, DataManager.ShopData shop) {
        BlockFace face = parseFace(shop.getFace());
        if (face == null) face = BlockFace.SOUTH;
        Location frameLoc = getFrameLocation(new Location(world, shop.getX(), shop.getY(), shop.getZ()), face);
        if (frameLoc == null) return 0; // target block is solid — skip
        // findAllFramesAtLocation scans only a loaded chunk, so an unloaded frame chunk counts as
        // nothing to clean.
        if (!isFrameChunkLoaded(world, frameLoc)) return 0;
        List<ItemFrame> found = findAllFramesAtLocation(world, frameLoc);
        if (found.size() > 1) {
            for (ItemFrame frame : found) {
                frameToShopId.remove(frame.getUniqueId());
                frame.remove();
            }
            return found.size();
        }
        return 0;
    }

    /** Folia variant of {@link #restoreAll()} using ChestShop-location region scheduling. */
    private void restoreAllFolia() {
        boolean frameEnabled = plugin.getConfigManager().isFrameEnabled();
        if (!frameEnabled) {
            // Non-frame mode: remove all leftover item frames first
            removeAllFramesKeepShops();
        }
        int restored = 0;
        for (DataManager.ShopData shop : plugin.getDataManager().getAllShops()) {
            World world = Bukkit.getWorld(shop.getWorld());
            if (world == null) continue;
            if (!world.isChunkLoaded(shop.getX() >> 4, shop.getZ() >> 4)) continue;
            // Each shop's duplicate sweep and restore run together inside one task, so the sweep
            // finishes before restoreShop adopts or spawns.
            Sched.atShop(plugin, shop, () -> {
                // Skip if this shop record was superseded (e.g. deleted/recreated) after being scheduled.
                if (plugin.getDataManager().getShop(shop.getShopId()) != shop) return;
                if (frameEnabled) {
                    cleanupDuplicateFramesOf(world, shop);
                }
                restoreShop(shop);
            });
            // The count grows when the task is handed over, so the message reports scheduled
            // shops, not finished restores.
            restored++;
        }
        plugin.sendMessage(plugin.getLanguageManager().getMessage("system.restored-shops", "count", String.valueOf(restored)));
    }

    /**
     * Restore item frames / holograms for shops that live inside {@code chunkX,chunkZ}.
     */
    public void restoreInChunk(String worldName, int chunkX, int chunkZ) {
        List<DataManager.ShopData> shops = plugin.getDataManager().getShopsInChunk(worldName, chunkX, chunkZ);
        boolean frameEnabled = plugin.getConfigManager().isFrameEnabled();
        // In frame mode each shop in this one chunk gets the full restore. Otherwise its frames
        // are deleted and only the hologram is shown.
        for (DataManager.ShopData shop : shops) {
            if (frameEnabled) {
                restoreShop(shop);
            } else {
                // Non-frame mode: remove leftover frames but keep hologram
                cleanupFrameAtShop(shop);
                restoreHologram(shop);
            }
        }
    }

    /** Restore item frame and hologram for a single shop. */
    public void restoreShop(DataManager.ShopData shop) {
        // The frame comes first, then the hologram. restoreItemFrame returns at once in non-frame
        // mode, so the hologram is still shown.
        restoreItemFrame(shop);
        restoreHologram(shop);
    }

    /**
     * Finds or makes the single frame for a shop in three tiers: the stored UUID, then any frames
     * at the computed spot, then a fresh spawn. Each tier returns once it has a frame, so later
     * tiers run only when earlier ones come up empty.
     */
    private void restoreItemFrame(DataManager.ShopData shop) {
        // Only restore if frame display is enabled
        if (!plugin.getConfigManager().isFrameEnabled()) return;

        World world = Bukkit.getWorld(shop.getWorld());
        if (world == null) return;

        BlockFace face = parseFace(shop.getFace());
        if (face == null) face = BlockFace.SOUTH;
        Location frameLoc = getFrameLocation(new Location(world, shop.getX(), shop.getY(), shop.getZ()), face);
        if (frameLoc == null) return; // target block is solid — skip
        if (!isFrameChunkLoaded(world, frameLoc)) return;

        // 1) Try DB UUID
        if (shop.getFrameEntityUuid() != null && !shop.getFrameEntityUuid().isEmpty()) {
            // An unparsable stored UUID throws IllegalArgumentException. The exception is
            // swallowed, so the location tier below still runs.
            try {
                UUID frameUuid = UUID.fromString(shop.getFrameEntityUuid());
                Entity entity = getEntityByUUID(world, frameUuid);
                // full block 내부에 끼어 있으면 무시하고 제거
                if (entity instanceof ItemFrame && isInBlock((ItemFrame) entity, new Location(world, shop.getX(), shop.getY(), shop.getZ()))) {
                    frameToShopId.remove(frameUuid);
                    entity.remove();
                    entity = null;
                }
                if (entity instanceof ItemFrame) {
                    frameToShopId.put(frameUuid, shop.getShopId());
                    refreshFrameItem((ItemFrame) entity, shop);
                    // Remove any other frames at the same location
                    cleanupDuplicateFramesAt(world, frameLoc, frameUuid);
                    return;
                }
            } catch (IllegalArgumentException ignored) {}
        }

        // 2) Fallback: location based — also removes duplicates!
        List<ItemFrame> existing = findAllFramesAtLocation(world, frameLoc);
        // Which frame comes first depends on the chunk's entity order, so the survivor among
        // duplicates is not fixed. The kept frame's UUID is written back so the UUID tier finds it
        // next time.
        if (!existing.isEmpty()) {
            // Keep the first; remove the rest
            for (int i = 1; i < existing.size(); i++) {
                frameToShopId.remove(existing.get(i).getUniqueId());
                existing.get(i).remove();
            }
            ItemFrame frame = existing.get(0);
            frameToShopId.put(frame.getUniqueId(), shop.getShopId());
            plugin.getDataManager().updateShopFrameUuid(shop.getShopId(), frame.getUniqueId().toString());
            refreshFrameItem(frame, shop);
            return;
        }

        // 3) Nothing found → spawn a new one
        spawnItemFrame(shop);
    }

    /** Remove duplicate item frames at the same location (keep only the given UUID). */
    private void cleanupDuplicateFramesAt(World world, Location frameLoc, UUID keepUuid) {
        List<ItemFrame> allAtLoc = findAllFramesAtLocation(world, frameLoc);
        for (ItemFrame frame : allAtLoc) {
            if (!frame.getUniqueId().equals(keepUuid)) {
                frameToShopId.remove(frame.getUniqueId());
                frame.remove();
            }
        }
    }

    /** Remove leftover frames at a ChestShop location (non-frame mode). */
    private void cleanupFrameAtShop(DataManager.ShopData shop) {
        // Used in non-frame mode. It deletes the stored-UUID frame in this world, then sweeps the
        // computed spot.
        World world = Bukkit.getWorld(shop.getWorld());
        if (world == null) return;
        // Try DB-stored UUID first
        if (shop.getFrameEntityUuid() != null && !shop.getFrameEntityUuid().isEmpty()) {
            try {
                UUID frameUuid = UUID.fromString(shop.getFrameEntityUuid());
                // The key is dropped even when no entity with that UUID is found.
                frameToShopId.remove(frameUuid);
                Entity entity = getEntityByUUID(world, frameUuid);
                if (entity != null) entity.remove();
            } catch (IllegalArgumentException ignored) {}
        }
        // Also remove any frames at the computed location
        BlockFace face = parseFace(shop.getFace());
        if (face == null) face = BlockFace.SOUTH;
        Location frameLoc = getFrameLocation(new Location(world, shop.getX(), shop.getY(), shop.getZ()), face);
        // frameLoc is null when the target block is loaded and solid. In that case only the UUID
        // removal above has run.
        if (frameLoc != null && isFrameChunkLoaded(world, frameLoc)) {
            removeFramesAtLocation(world, frameLoc);
        }
    }

    private void restoreHologram(DataManager.ShopData shop) {
        plugin.getHologramManager().showHologram(shop);
    }

    /** Remove all item frames and holograms. */
    public void removeAll() {
        // Under Folia only the tracking map is emptied; no entities or holograms are removed on
        // this path.
        if (Sched.FOLIA) { frameToShopId.clear(); return; }
        for (UUID uuid : new ArrayList<>(frameToShopId.keySet())) {
            // getEntityByUUIDAnyWorld searches every world, since the map does not record which
            // world a frame is in.
            Entity entity = getEntityByUUIDAnyWorld(uuid);
            if (entity != null) entity.remove();
        }
        frameToShopId.clear();
        plugin.getHologramManager().removeAllHolograms();
    }

    /** Remove leftover frames, but keep holograms and shop data. */
    public void removeAllFramesKeepShops() {
        // 1) frameToShopId 맵에 등록된 엔티티 제거
        if (!frameToShopId.isEmpty()) {
            // Each tracked entity is removed through Sched.removeEntity, and afterwards the whole
            // map is cleared in one step.
            for (UUID uuid : new ArrayList<>(frameToShopId.keySet())) {
                Entity entity = getEntityByUUIDAnyWorld(uuid);
                if (entity != null) Sched.removeEntity(plugin, entity);
            }
            frameToShopId.clear();
        }
        // 2) 로드된 청크 스캔하여 현재 메모리에 없는 실제 프레임 엔티티도 전체 정리
        for (DataManager.ShopData shop : plugin.getDataManager().getAllShops()) {
            World world = Bukkit.getWorld(shop.getWorld());
            if (world == null) continue;
            if (!world.isChunkLoaded(shop.getX() >> 4, shop.getZ() >> 4)) continue;
            BlockFace face = parseFace(shop.getFace());
            if (face == null) face = BlockFace.SOUTH;
            Location frameLoc = getFrameLocation(new Location(world, shop.getX(), shop.getY(), shop.getZ()), face);
            if (frameLoc == null) continue; // target block is solid
            if (!isFrameChunkLoaded(world, frameLoc)) continue;
            Sched.atShop(plugin, shop, () -> removeFramesAtLocation(world, frameLoc));
        }
    }

    /* -------------------------------------------------------------------- */
    /* Create / remove / refresh                                             */
    /* -------------------------------------------------------------------- */

    /** Called when a new shop is created. */
    public void onShopCreated(DataManager.ShopData shop) {
        if (plugin.getConfigManager().isFrameEnabled()) {
            // Only the frame spawn is handed to Sched.atShop; the hologram call below runs on the
            // calling thread.
            Sched.atShop(plugin, shop, () -> spawnItemFrame(shop));
        }
        plugin.getHologramManager().showHologram(shop);
    }

    /** Called when a shop is removed. */
    public void onShopRemoved(DataManager.ShopData shop) {
        // DB에 저장된 UUID로 제거 시도
        if (shop.getFrameEntityUuid() != null && !shop.getFrameEntityUuid().isEmpty()) {
            try {
                UUID frameUuid = UUID.fromString(shop.getFrameEntityUuid());
                Entity entity = getEntityByUUIDAnyWorld(frameUuid);
                if (entity != null) Sched.removeEntity(plugin, entity);
                frameToShopId.remove(frameUuid);
            } catch (IllegalArgumentException ignored) {}
        }
        // 위치 기반으로도 이 상점의 모든 프레임 제거
        World world = Bukkit.getWorld(shop.getWorld());
        if (world != null) {
            BlockFace face = parseFace(shop.getFace());
            if (face == null) face = BlockFace.SOUTH;
            Location frameLoc = getFrameLocation(new Location(world, shop.getX(), shop.getY(), shop.getZ()), face);
            if (frameLoc != null && isFrameChunkLoaded(world, frameLoc)) {
                Sched.atShop(plugin, shop, () -> removeFramesAtLocation(world, frameLoc));
            }
        }
        // The hologram is removed by id whether or not a frame was found.
        plugin.getHologramManager().removeHologram(shop.getShopId());
    }

    /** Refresh an existing hologram (when price changes, etc.). */
    public void refreshHologram(int shopId) {
        DataManager.ShopData shop = plugin.getDataManager().getShop(shopId);
        // An unknown shop id does nothing.
        if (shop == null) return;
        plugin.getHologramManager().updateHologram(shop);
    }

    /* -------------------------------------------------------------------- */
    /* Internal: item frame spawn (core logic)                                */
    /* -------------------------------------------------------------------- */

    /**
     * Spawn an item frame on {@code shop} attached to the correct face of the container,
     * trying several spawn strategies in turn.
     */
    public void spawnItemFrame(DataManager.ShopData shop) {
        // Returns silently in non-frame mode, when the world is missing, when the spot is solid or
        // when its chunk is unloaded. Only the failure of all four spawn stages is logged.
        if (!plugin.getConfigManager().isFrameEnabled()) return;

        World world = Bukkit.getWorld(shop.getWorld());
        if (world == null) return;

        Location containerLoc = new Location(world, shop.getX(), shop.getY(), shop.getZ());
        BlockFace face = parseFace(shop.getFace());
        if (face == null) face = BlockFace.SOUTH;
        Location frameLoc = getFrameLocation(containerLoc, face);
        if (frameLoc == null) return; // target block is solid — skip
        if (!isFrameChunkLoaded(world, frameLoc)) return;

        // Remove any existing frames at this location first (prevent duplicates)
        removeFramesAtLocation(world, frameLoc);

        ItemFrame frame = null;
        // Set when a stage has verified or accepted the facing, so the later facing fix is
        // skipped.
        boolean facingAlreadyCorrect = false;

        // ── 1단계: frameLoc에 스폰 ────────────────────────────────────────
        // 스폰 직후 방향과 위치(frameLoc 블록)가 맞는지 확인하고, 아니면 제거 후 다음 단계로
        try {
            ItemFrame f = (ItemFrame) world.spawnEntity(frameLoc, EntityType.ITEM_FRAME);
            // Stage 1 keeps the spawned frame only if it faces the wanted way and also sits in the
            // frameLoc block; otherwise the frame is removed.
            if (f.getFacing() == face && isInBlock(f, frameLoc)) {
                frame = f;
                facingAlreadyCorrect = true;
            } else {
                f.remove();
            }
        } catch (Exception ignored) {}

        // ── 2단계: containerLoc 직접 스폰 ─────────────────────────────────
        if (frame == null) {
            try {
                // Stage 2 spawns at the container block and checks only the facing. A frame left
                // inside the container block is moved out after the stages.
                frame = (ItemFrame) world.spawnEntity(containerLoc, EntityType.ITEM_FRAME);
                if (frame.getFacing() == face) {
                    facingAlreadyCorrect = true;
                } else {
                    frame.remove();
                    frame = null;
                }
            } catch (Exception ignored) {}
        }

        // ── 3단계: 주변 막은 뒤 containerLoc 스폰 ─────────────────────────
        // 다른 수평 3면의 비고체 이웃 블록을 임시로 돌로 막고, 스폰 후 원래 상태로 복구
        if (frame == null) {
            // LinkedHashMap keeps the saved states in placement order, and the finally block
            // writes them back even if the spawn throws. update(true, false) forces each old block
            // back without applying physics.
            Map<Block, BlockState> savedBlocks = new LinkedHashMap<>();
            try {
                for (BlockFace f : HORIZONTAL_FACES) {
                    if (f == face) continue;
                    Block neighbor = containerLoc.getBlock().getRelative(f);
                    // Only non-solid neighbours are replaced with stone, since solid ones already
                    // close that side. For face EAST the checked sides are NORTH, SOUTH and WEST.
                    if (!neighbor.getType().isSolid()) {
                        savedBlocks.put(neighbor, neighbor.getState());
                        neighbor.setType(Material.STONE);
                    }
                }
                frame = (ItemFrame) world.spawnEntity(containerLoc, EntityType.ITEM_FRAME);
                frameToShopId.put(frame.getUniqueId(), shop.getShopId());
                // This stage accepts the frame without checking its facing.
                facingAlreadyCorrect = true;
            } catch (Exception ignored) {
            } finally {
                for (BlockState state : savedBlocks.values()) {
                    state.update(true, false);
                }
            }
        }

        // ── 4단계: 최후 fallback ───────────────────────────────────────────
        if (frame == null) {
            try {
                frame = (ItemFrame) world.spawnEntity(containerLoc, EntityType.ITEM_FRAME);
                // Stage 4 forces the facing and then teleports the frame to the middle of the
                // frameLoc block: frameLoc (11, 64, 20) gives (11.5, 64.5, 20.5).
                if (frame.getFacing() != face) frame.setFacingDirection(face, true);
                Location expectedLoc = new Location(world,
                        frameLoc.getBlockX() + 0.5,
                        frameLoc.getBlockY() + 0.5,
                        frameLoc.getBlockZ() + 0.5);
                Sched.teleport(frame, expectedLoc);
            } catch (Exception ignored) {}
        }
        if (frame == null) {
            plugin.sendError("Failed to spawn item frame for shopId=" + shop.getShopId());
            return;
        }

        // facing 미확정 경우 재설정
        if (!facingAlreadyCorrect && frame.getFacing() != face) {
            try { frame.setFacingDirection(face, true); } catch (Exception ignored) {}
        }

        // ── 엔티티가 full block(container) 내부에 끼었으면 frameLoc으로 이동 ─
        if (isInBlock(frame, containerLoc)) {
            try {
                frame.setFacingDirection(face, true);
                Sched.teleport(frame, new Location(world,
                        frameLoc.getBlockX() + 0.5,
                        frameLoc.getBlockY() + 0.5,
                        frameLoc.getBlockZ() + 0.5));
            } catch (Exception ignored) {}
        }

        // setVisible is called by reflection, so a runtime class without it skips the call; any
        // exception is ignored.
        try { frame.getClass().getMethod("setVisible", boolean.class).invoke(frame, true); } catch (Exception ignored) {}
        unfix(frame);

        // A null deserialized item leaves the frame empty, but the frame is still tracked and its
        // UUID saved.
        ItemStack displayItem = ItemUtil.deserialize(shop.getItemData());
        if (displayItem != null) frame.setItem(applyProtectLore(displayItem));

        // Both the map entry and the stored UUID are updated, so the next restore can find this
        // frame by UUID.
        frameToShopId.put(frame.getUniqueId(), shop.getShopId());
        plugin.getDataManager().updateShopFrameUuid(shop.getShopId(), frame.getUniqueId().toString());
    }

    /**
     * Ensure each given shop has exactly one item frame.
     * Cleans up stuck / duplicate frames.
     */
    public void checkAndRestoreFrames(List<DataManager.ShopData> shops) {
        // Each shop ends in one of three ways: duplicates are cut to one, a found frame is
        // registered, or a new frame is spawned. Shops with a missing world, a solid spot or an
        // unloaded frame chunk are skipped.
        if (!plugin.getConfigManager().isFrameEnabled()) return;
        for (DataManager.ShopData shop : shops) {
            World world = Bukkit.getWorld(shop.getWorld());
            if (world == null) continue;

            BlockFace face = parseFace(shop.getFace());
            if (face == null) face = BlockFace.SOUTH;
            Location frameLoc = getFrameLocation(new Location(world, shop.getX(), shop.getY(), shop.getZ()), face);
            if (frameLoc == null) continue; // target block is solid — skip
            if (!isFrameChunkLoaded(world, frameLoc)) continue;

            // Find all frames at this location
            List<ItemFrame> allAtLoc = findAllFramesAtLocation(world, frameLoc);

            // With two or more frames, the one matching the stored UUID survives; otherwise the
            // first in chunk entity order does. Its UUID is saved and its item refreshed.
            if (allAtLoc.size() > 1) {
                // DB에 저장된 UUID가 이 목록에 있으면 그 프레임을 보존
                ItemFrame keep = null;
                if (shop.getFrameEntityUuid() != null && !shop.getFrameEntityUuid().isEmpty()) {
                    try {
                        UUID dbUuid = UUID.fromString(shop.getFrameEntityUuid());
                        for (ItemFrame f : allAtLoc) {
                            if (f.getUniqueId().equals(dbUuid)) { keep = f; break; }
                        }
                    } catch (IllegalArgumentException ignored) {}
                }
                // DB UUID가 목록에 없으면 첫 번째(정렬 미보장) 사용
                if (keep == null) keep = allAtLoc.get(0);
                // Remove everything else
                for (ItemFrame f : allAtLoc) {
                    if (f != keep) {
                        frameToShopId.remove(f.getUniqueId());
                        f.remove();
                    }
                }
                frameToShopId.put(keep.getUniqueId(), shop.getShopId());
                plugin.getDataManager().updateShopFrameUuid(shop.getShopId(), keep.getUniqueId().toString());
                refreshFrameItem(keep, shop);
                continue;
            }

            // Check via stored UUID first
            if (shop.getFrameEntityUuid() != null && !shop.getFrameEntityUuid().isEmpty()) {
                boolean foundByUuid = false;
                try {
                    UUID uuid = UUID.fromString(shop.getFrameEntityUuid());
                    Entity entity = getEntityByUUID(world, uuid);
                    if (entity instanceof ItemFrame && isInBlock((ItemFrame) entity, new Location(world, shop.getX(), shop.getY(), shop.getZ()))) {
                        // Stuck inside a block → remove, fall through to heal fallback
                        frameToShopId.remove(uuid);
                        entity.remove();
                        entity = null;
                    }
                    if (entity instanceof ItemFrame) {
                        foundByUuid = true;
                        // putIfAbsent leaves any existing mapping for this UUID as it is. This
                        // branch neither rewrites the stored UUID nor refreshes the item.
                        frameToShopId.putIfAbsent(uuid, shop.getShopId());
                    }
                } catch (IllegalArgumentException ignored) {}

                if (foundByUuid) continue;

                // UUID fallback — if location still has a frame, adopt it
                if (!allAtLoc.isEmpty()) {
                    ItemFrame f = allAtLoc.get(0);
                    frameToShopId.put(f.getUniqueId(), shop.getShopId());
                    plugin.getDataManager().updateShopFrameUuid(shop.getShopId(), f.getUniqueId().toString());
                    refreshFrameItem(f, shop);
                    continue;
                }
                // No frame at all → spawn fresh
                spawnItemFrame(shop);
                continue;
            }

            // No stored UUID — check nearby by location (already queried above)
            if (!allAtLoc.isEmpty()) {
                ItemFrame f = allAtLoc.get(0);
                frameToShopId.put(f.getUniqueId(), shop.getShopId());
                plugin.getDataManager().updateShopFrameUuid(shop.getShopId(), f.getUniqueId().toString());
                refreshFrameItem(f, shop);
                continue;
            }

            // Nothing found → spawn new
            spawnItemFrame(shop);
        }
    }

    /* -------------------------------------------------------------------- */
    /* Lookup                                                                */
    /* -------------------------------------------------------------------- */

    public boolean isShopFrame(UUID uuid) {
        // Returns true only for frames in the map, not for every frame that happens to sit at a
        // shop spot.
        return frameToShopId.containsKey(uuid);
    }

    public int getShopIdByFrame(UUID frameUuid) {
        // -1 signals a frame that is not tracked.
        return frameToShopId.getOrDefault(frameUuid, -1);
    }

    /* -------------------------------------------------------------------- */
    /* ItemStack utilities                                                   */
    /* -------------------------------------------------------------------- */

    /** Append the protect-lore line to an item for item frame display. */
    public ItemStack applyProtectLore(ItemStack original) {
        // Works on a clone, so the caller's stack keeps its meta. A null meta returns the clone
        // unchanged, without the protect line.
        ItemStack copy = original.clone();
        ItemMeta meta = copy.getItemMeta();
        if (meta == null) return copy;

        // Existing lore is copied into a new list, and the protect line is added at the end.
        java.util.List<String> lore = meta.hasLore()
                ? new ArrayList<>(Objects.requireNonNull(meta.getLore()))
                : new ArrayList<>();
        lore.add(plugin.getConfigManager().getFrameProtectLore());
        meta.setLore(lore);
        copy.setItemMeta(meta);
        return copy;
    }

    /** Check if an item has the protect-lore line. */
    public boolean hasProtectLore(ItemStack item) {
        if (item == null) return false;
        ItemMeta meta = item.getItemMeta();
        if (meta != null && meta.hasLore()) {
            String lore = plugin.getConfigManager().getFrameProtectLore();
            // Matches one whole lore line exactly against the configured text, read at call time.
            return Objects.requireNonNull(meta.getLore()).contains(lore);
        }
        return false;
    }

    /* -------------------------------------------------------------------- */
    /* Helpers                                                               */
    /* -------------------------------------------------------------------- */

    /** 수평 방향은 그대로, 그 외 방향은 SOUTH로 변환. */
    public BlockFace toContainerFace(BlockFace playerFacing) {
        return switch (playerFacing) {
            case NORTH -> BlockFace.NORTH;
            case SOUTH -> BlockFace.SOUTH;
            case EAST  -> BlockFace.EAST;
            case WEST  -> BlockFace.WEST;
            default    -> BlockFace.SOUTH;
        };
    }

    private boolean isFrameChunkLoaded(World world, Location frameLoc) {
        // Uses the chunk of the frame spot itself, which can differ from the container's chunk. A
        // container at x=15 facing EAST puts the frame at x=16, in chunk 1 instead of chunk 0.
        return world.isChunkLoaded(frameLoc.getBlockX() >> 4, frameLoc.getBlockZ() >> 4);
    }

    private void refreshFrameItem(ItemFrame frame, DataManager.ShopData shop) {
        // Unfixes the frame and replaces its item with a fresh copy that carries the protect line.
        // Deserialization or setItem failures are logged with the shop id, not thrown.
        unfix(frame);
        try {
            ItemStack displayItem = ItemUtil.deserialize(shop.getItemData());
            if (displayItem != null) frame.setItem(applyProtectLore(displayItem));
        } catch (Exception e) {
            plugin.sendError("refreshFrameItem failed (shopId=" + shop.getShopId() + "): " + e.getMessage());
        }
    }

    /** Collect ALL ItemFrame instances at the given location (unordered). */
    private List<ItemFrame> findAllFramesAtLocation(World world, Location location) {
        List<ItemFrame> result = new ArrayList<>();
        // Only the chunk containing location is scanned, so a frame entity just across a chunk
        // border is not found.
        int cx = location.getBlockX() >> 4;
        int cz = location.getBlockZ() >> 4;
        if (!world.isChunkLoaded(cx, cz)) return result;
        double tx = location.getX() + 0.5, ty = location.getY() + 0.5, tz = location.getZ() + 0.5;
        for (Entity entity : world.getChunkAt(cx, cz).getEntities()) {
            if (entity instanceof ItemFrame) {
                Location loc = entity.getLocation();
                // location holds whole-block coordinates, so the window is the block centre plus
                // or minus 0.6 on each axis, which holds a frame hanging on any face of the block.
                // With block x=11, an entity at x=11.03 or x=11.97 matches, but one at x=12.5
                // (the next block's centre) does not.
                if (Math.abs(loc.getX() - tx) < FRAME_THRESHOLD
                        && Math.abs(loc.getY() - ty) < FRAME_THRESHOLD
                        && Math.abs(loc.getZ() - tz) < FRAME_THRESHOLD) {
                    result.add((ItemFrame) entity);
                }
            }
        }
        return result;
    }

    /** Remove ALL ItemFrame entities at the given location. */
    private void removeFramesAtLocation(World world, Location location) {
        int cx = location.getBlockX() >> 4;
        int cz = location.getBlockZ() >> 4;
        if (!world.isChunkLoaded(cx, cz)) return;
        // Uses the same chunk scan and 0.6 window as findAllFramesAtLocation, but deletes each
        // match and drops its map key as it goes.
        double tx = location.getX() + 0.5, ty = location.getY() + 0.5, tz = location.getZ() + 0.5;
        for (Entity entity : world.getChunkAt(cx, cz).getEntities()) {
            if (entity instanceof ItemFrame) {
                Location loc = entity.getLocation();
                if (Math.abs(loc.getX() - tx) < FRAME_THRESHOLD
                        && Math.abs(loc.getY() - ty) < FRAME_THRESHOLD
                        && Math.abs(loc.getZ() - tz) < FRAME_THRESHOLD) {
                    frameToShopId.remove(entity.getUniqueId());
                    entity.remove();
                }
            }
        }
    }

    private Entity getEntityByUUID(World world, UUID uuid) {
        // When BUKKIT_GET_ENTITY is absent or throws, this falls back to scanning every entity in
        // the given world. A hit in another world returns null.
        if (BUKKIT_GET_ENTITY != null) {
            try {
                Entity entity = (Entity) BUKKIT_GET_ENTITY.invoke(null, uuid);
                if (entity == null || !entity.getWorld().equals(world)) return null;
                return entity;
            } catch (Exception ignored) {}
        }
        for (Entity entity : world.getEntities()) {
            if (entity.getUniqueId().equals(uuid)) return entity;
        }
        return null;
    }

    private Entity getEntityByUUIDAnyWorld(UUID uuid) {
        if (BUKKIT_GET_ENTITY != null) {
            try {
                // The fast lookup is returned as it is, even when null, without a scan. The scan
                // over all worlds runs only if the method is missing or throws.
                return (Entity) BUKKIT_GET_ENTITY.invoke(null, uuid);
            } catch (Exception ignored) {}
        }
        for (World world : Bukkit.getWorlds()) {
            for (Entity entity : world.getEntities()) {
                if (entity.getUniqueId().equals(uuid)) return entity;
            }
        }
        return null;
    }

    /** {@code Bukkit.getEntity(UUID)} if available on this server, otherwise null. */
    private static final Method BUKKIT_GET_ENTITY;

    static {
        // A NoSuchMethodException leaves m null, and both lookup methods then use the entity scan.
        Method m = null;
        try {
            m = Bukkit.class.getMethod("getEntity", UUID.class);
        } catch (NoSuchMethodException ignored) {}
        BUKKIT_GET_ENTITY = m;
    }

    private static void unfix(ItemFrame frame) {
        // Calls setFixed(false) when the runtime class has it. Any failure is ignored and the
        // frame is left as it is.
        try { frame.getClass().getMethod("setFixed", boolean.class).invoke(frame, false); } catch (Exception ignored) {}
    }

    private static boolean isInBlock(ItemFrame frame, Location block) {
        Location l = frame.getLocation();
        // Block coordinates round down, so an entity at (10.9, 64.2, 20.5) counts as inside block
        // (10, 64, 20).
        return l.getBlockX() == block.getBlockX() && l.getBlockY() == block.getBlockY() && l.getBlockZ() == block.getBlockZ();
    }

    /**
     * Compute the block location where the item frame should be spawned: one block from the
     * container in the direction of {@code face}. Returns null if that block is loaded and solid.
     */
    private Location getFrameLocation(Location containerLoc, BlockFace face) {
        World world = containerLoc.getWorld();
        if (world == null) return null;

        // Adds only the face's offsets: EAST gives (+1, 0, 0), so container (10, 64, 20) yields
        // (11, 64, 20), and UP would add one to y.
        Location target = containerLoc.clone().add(face.getModX(), face.getModY(), face.getModZ());

        int cx = target.getBlockX() >> 4;
        int cz = target.getBlockZ() >> 4;
        // In an unloaded chunk the block is not checked, so a solid target is still returned.
        // Callers test chunk loading themselves.
        if (world.isChunkLoaded(cx, cz)) {
            Block targetBlock = target.getBlock();
            // 고체 블록 자리에는 프레임을 둘 수 없음 → null 반환
            if (targetBlock.getType().isSolid()) return null;
        }
        return target;
    }

    private BlockFace parseFace(String face) {
        if (face == null) return null;
        // Case-insensitive, so "east" becomes EAST. Unknown names return null, and every caller
        // substitutes SOUTH.
        try { return BlockFace.valueOf(face.toUpperCase()); } catch (IllegalArgumentException e) { return null; }
    }
}
